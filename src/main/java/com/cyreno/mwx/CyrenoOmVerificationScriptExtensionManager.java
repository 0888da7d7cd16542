/*
 * Reads OM verification data from the list of XML nodes passed in at construction. One getter
 * collects script resource values from every node, and two return the first non-empty verification
 * parameters or vendor value. All three getters skip null entries in the list, and the list itself
 * must not be null.
 */
package com.cyreno.mwx;

import com.cyreno.common.Preconditions;
import com.cyreno.mwx.util.XmlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Processes the OM Native Verification Script.
 */
class CyrenoOmVerificationScriptExtensionManager {

    private final List<Node> mOMVerificationNodes;

    private static final String JAVA_SCRIPT_RESOURCE = "JavaScriptResource";
    private static final String VERIFICATION_PARAMETERS = "VerificationParameters";
    public static final String VENDOR = "vendor";

    CyrenoOmVerificationScriptExtensionManager(List<Node> omNativeVerificationsNodes) {
        Preconditions.checkNotNull(omNativeVerificationsNodes);
        mOMVerificationNodes = omNativeVerificationsNodes;
    }

    /**
     * A node with no JavaScriptResource child adds nothing, and the set keeps a repeated value
     * only once.
     */
    Set<String> getJavascriptResources() {
        Set<String> resources = new HashSet<>();
        for (Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            Node javascriptResourceNode = XmlUtils.getFirstMatchingChildNode(omVerificationNode, JAVA_SCRIPT_RESOURCE);
            if (javascriptResourceNode != null) {
                String scriptResourceValue = XmlUtils.getNodeValue(javascriptResourceNode);
                resources.add(scriptResourceValue);
            }
        }
        return resources;
    }

    /**
     * Returns the first non-empty value found. If no node yields one, it returns the last value
     * read, which may be an empty string, or null when no node has the child.
     */
    String getVerificationParameters() {
        String verificationParam = null;
        for (Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            Node verificationParamsNode = XmlUtils.getFirstMatchingChildNode(omVerificationNode, VERIFICATION_PARAMETERS);
            if (verificationParamsNode != null) {
                verificationParam = XmlUtils.getNodeValue(verificationParamsNode);
            }
            if (verificationParam != null && !verificationParam.isEmpty()) {
                return verificationParam;
            }
        }

        return verificationParam;
    }

    /**
     * Follows the same first-non-empty rule as getVerificationParameters, but reads the vendor
     * attribute of each node itself rather than a child node.
     */
    String getVendorKey() {
        String vendorKey = null;
        for (Node omVerificationNode : mOMVerificationNodes) {
            if (omVerificationNode == null) {
                continue;
            }
            vendorKey = XmlUtils.getAttributeValue(omVerificationNode, VENDOR);
            if (vendorKey != null && !vendorKey.isEmpty()) {
                return vendorKey;
            }
        }

        return vendorKey;
    }
}
