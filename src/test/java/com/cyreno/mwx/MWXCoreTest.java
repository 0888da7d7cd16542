package com.cyreno.mwx;

import static org.junit.Assert.*;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.VideoView;

import com.cyreno.common.CyrenoOmidViewabilitySession;
import com.cyreno.common.SdkConfiguration;
import com.cyreno.stubserver.StubAdServer;
import com.iab.omid.library.mobilityware.adsession.media.Position;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MWXCoreTest {

    private static final String SCRIPT = "https://verify.example/omid-validation-verification.js";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();
    }

    /** The Verification nodes of an AdVerifications element, as the VAST parser hands them over. */
    private static CyrenoOmVerificationScriptExtensionManager manager(String verifications) throws Exception {
        // A single root lets several sibling Verification elements parse as one document.
        String xml = "<AdVerifications>" + verifications + "</AdVerifications>";
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Verification");
        List<Node> list = new ArrayList<>();
        // The NodeList is copied into the List type that the manager's constructor takes.
        for (int i = 0; i < nodes.getLength(); i++) list.add(nodes.item(i));
        return new CyrenoOmVerificationScriptExtensionManager(list);
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void adVerificationsGiveVendorScriptAndParameters() throws Exception {
        // The spaces inside the CDATA must be trimmed for the resource to equal SCRIPT.
        CyrenoOmVerificationScriptExtensionManager m = manager("<Verification vendor=\"iabtechlab.com-omid\">\n"
                + "  <JavaScriptResource apiFramework=\"omid\"><![CDATA[ " + SCRIPT + " ]]></JavaScriptResource>\n"
                + "  <VerificationParameters><![CDATA[{\"k\":\"v\"}]]></VerificationParameters>\n"
                + "</Verification>");
        assertEquals("iabtechlab.com-omid", m.getVendorKey());
        assertEquals(Collections.singleton(SCRIPT), m.getJavascriptResources());
        assertEquals("{\"k\":\"v\"}", m.getVerificationParameters());
    }

    /**
     * Each getter takes the first Verification that has its node or attribute. Here the first one
     * gives the script and the second gives the vendor and the parameters.
     */
    @Test
    public void missingNodeOrAttributeFallsToTheNextVerificationElseNull() throws Exception {
        String noVendorNoParams = "<Verification><JavaScriptResource>" + SCRIPT + "</JavaScriptResource></Verification>";
        CyrenoOmVerificationScriptExtensionManager m = manager(noVendorNoParams
                + "<Verification vendor=\"v2\"><VerificationParameters>p2</VerificationParameters></Verification>");
        assertEquals(Collections.singleton(SCRIPT), m.getJavascriptResources());
        assertEquals("v2", m.getVendorKey());
        assertEquals("p2", m.getVerificationParameters());

        CyrenoOmVerificationScriptExtensionManager alone = manager(noVendorNoParams);
        assertNull(alone.getVendorKey());
        assertNull(alone.getVerificationParameters());
        // A Verification with no JavaScriptResource gives an empty set, not null.
        assertTrue(manager("<Verification vendor=\"v\"/>").getJavascriptResources().isEmpty());
    }

    @Test
    public void webAdSessionRunsThroughOm() {
        WebView webView = new WebView(activity);
        CyrenoOmidViewabilitySession session = new CyrenoOmidViewabilitySession(activity, true, false);
        session.createDisplaySession(webView, "6.0.0.32");
        session.startDisplaySession(webView);
        session.recordWebImpressionEvent();
        session.endDisplaySession();

        // The OMID log is the session's steps in order. It shows 0 obstructions because none was
        // added.
        assertEquals(Arrays.asList("createAdSession: HTML_DISPLAY", "registerAdView: WebView",
                "start: with a registered ad view, 0 friendly obstruction(s)", "loaded", "impressionOccurred", "finish"),
                logs("OMID"));
        // No step may log a failure under the MoPub tag either.
        for (String message : logs("MoPub")) assertFalse(message, message.contains("failed"));
    }

    /** The OM SDK script comes from a fixed vendor URL that can't be reached here: no video session, and no harm. */
    @Test
    public void videoSessionWithoutOmScriptFailsQuietly() throws Exception {
        CyrenoOmVerificationScriptExtensionManager m = manager("<Verification vendor=\"iabtechlab.com-omid\">"
                + "<JavaScriptResource>" + SCRIPT + "</JavaScriptResource><VerificationParameters>p</VerificationParameters></Verification>");
        VastVideoConfig config = new VastVideoConfig(m.getVendorKey(), m.getVerificationParameters(),
                new ArrayList<>(m.getJavascriptResources()));
        CyrenoOmidViewabilitySession session = new CyrenoOmidViewabilitySession(activity, true, true);
        session.createVideoSession("6.0.0.32", config, new VideoView(activity), Position.STANDALONE, 5);
        session.startVideoSession();
        session.recordVideoEvent(CyrenoOmidViewabilitySession.VideoEvent.AD_STARTED, 30, 0f);
        session.endVideoSession();

        // With no OMID steps logged, the session was never created, and the later calls record
        // nothing.
        assertEquals(Collections.emptyList(), logs("OMID"));
        String created = null;
        // The last matching message is kept. It is passed as the assertion message so a failure
        // shows it, and null means nothing was logged.
        for (String message : logs("MoPub")) if (message.contains("create video")) created = message;
        assertTrue(created, created != null && created.contains("failed to"));
        assertTrue(logs("MoPub").contains("OM viewability event: failed to start video display session."));
    }

    /** A playable session on a network that answers nothing: its constructor, on the main thread, does not wait for the OM script. */
    @Test
    public void playableSessionDoesNotWaitForTheOmScript() throws Exception {
        // Port 0 picks a free port. The socket never calls accept, so clients sit in the 50-deep
        // backlog waiting for a reply.
        final ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // takes connections, answers nothing
        ProxySelector previous = ProxySelector.getDefault();
        // Every URL goes through the silent socket as an HTTP proxy, so any fetch made inside the
        // constructor would hang.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, stalled.getLocalSocketAddress()));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        long start = System.currentTimeMillis();
        // The 5 s limit below is half of these 10 s, so a constructor that waits fails the
        // assertion and does not just come back late.
        new Thread(() -> { // the network gives up after 10 s
            try { Thread.sleep(10000); stalled.close(); } catch (Exception e) { }
        }).start();
        try {
            new CyrenoOmidViewabilitySession(activity, true, true);
            long waited = System.currentTimeMillis() - start;
            assertTrue("waited " + waited + " ms", waited < 5000);
        } finally {
            stalled.close();
            ProxySelector.setDefault(previous);
        }
    }

    @Test
    public void interstitialLoadsFromCyrenoAdViewControllerUrl() throws Exception {
        final StubAdServer server = new StubAdServer(new File("src/test/resources/mwxads")).start();
        final int port = Integer.parseInt(server.httpHost().split(":")[1]);
        ProxySelector previous = ProxySelector.getDefault();
        // mwx.cyreno.com goes to the stand-in server (as an http proxy), which so sees the whole URL.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Every other host gets NO_PROXY, so only the ad host is redirected.
                return Collections.singletonList("mwx.cyreno.com".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)) : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            // serverInternalIds is static, so it is cleared both before and after to keep other
            // tests' ids out.
            SdkConfiguration.serverInternalIds.clear();
            // This id is the one the request must end with, as "&mwxid=mwx-42".
            SdkConfiguration.serverInternalIds.put("cyreno.com", "mwx-42");
            final boolean[] loaded = new boolean[1];
            CyrenoInterstitial interstitial = new CyrenoInterstitial(activity, "mwx-int", "http://mwx.cyreno.com/ads/adserver", "unused");
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                public void onInterstitialLoaded(MoPubInterstitial i) { loaded[0] = true; }
                public void onInterstitialFailed(MoPubInterstitial i, MoPubErrorCode e) { fail("failed: " + e); }
                public void onInterstitialShown(MoPubInterstitial i) { }
                public void onInterstitialClicked(MoPubInterstitial i) { }
                public void onInterstitialDismissed(MoPubInterstitial i) { }
            });
            interstitial.load();
            // Polls for up to 60 s, running the main looper on each pass because load callbacks
            // are posted there.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !loaded[0]; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(loaded[0]);
            assertTrue(interstitial.isReady());
            // The first request is the ad request. Through a proxy its request line carries the
            // absolute URL, which is why the host can be checked.
            String request = server.requests().get(0);
            assertTrue(request, request.startsWith("GET http://mwx.cyreno.com/ads/adserver/m/ad?"));
            assertTrue(request, request.contains("id=mwx-int&nv=6.0.0.32&"));
            assertTrue(request, request.endsWith("&mwxid=mwx-42"));
        } finally {
            ProxySelector.setDefault(previous);
            SdkConfiguration.serverInternalIds.clear();
            server.stop();
        }
    }
}
