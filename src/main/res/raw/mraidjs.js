/* MRAID 2.0 bridge for MWX2. MraidView injects it before the creative, then pushes the container's state in
   through the mraid._set* calls and mraid._fireEvent; the creative's calls go back as mraid:// navigations that
   MraidView parses (expandProperties, expand, orientationProperties, resizeProperties, resize, close, open, log;
   "load" is sent by the window load listener that MraidView adds). */
(function () {
    if (window.mraid && window.mraid._mwx) return;

    var mraid = window.mraid = { _mwx: true };

    var EVENTS = ["ready", "error", "stateChange", "viewableChange", "sizeChange"];
    var CLOSE_POSITIONS = ["top-left", "top-right", "center", "bottom-left", "bottom-right", "top-center", "bottom-center"];
    var ORIENTATIONS = ["portrait", "landscape", "none"];

    var debug = 0;
    var state = "loading";
    var placementType = "inline";
    var viewable = false;
    var features = {};
    var listeners = {};
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
    var resizePropertiesSet = false;
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var screenSize = { width: 0, height: 0 };

    function contains(list, value) {
        for (var i = 0; i < list.length; i++) if (list[i] === value) return true;
        return false;
    }

    function copy(object) {
        var result = {};
        for (var key in object) if (object.hasOwnProperty(key)) result[key] = object[key];
        return result;
    }

    function query(object) {
        var parts = [];
        for (var key in object) if (object.hasOwnProperty(key)) parts.push(encodeURIComponent(key) + "=" + encodeURIComponent(String(object[key])));
        return parts.join("&");
    }

    function error(message, action) {
        log("error: " + message + " (" + action + ")");
        mraid._fireEvent("error", message, action);
    }

    function log(message) {
        if (debug) mraid._call("log?message=" + encodeURIComponent(message));
    }

    /* Bridge to the native side */

    mraid._call = function (command) {
        window.location.href = "mraid://" + command;
    };

    mraid._setDebug = function (value) { debug = value ? 1 : 0; };

    mraid._fireEvent = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var handlers = (listeners[event] || []).slice();
        for (var i = 0; i < handlers.length; i++) {
            try {
                handlers[i].apply(window, args);
            } catch (e) {
                log("listener for " + event + " failed: " + e);
            }
        }
    };

    mraid._setState = function (value) { state = value; };
    mraid._setPlacementType = function (value) { placementType = value; };
    mraid._setIsViewable = function (value) { viewable = !!value; };
    mraid._setExpandSize = function (width, height) { expandProperties.width = width; expandProperties.height = height; };
    mraid._setExpandPropertyUseCustomClose = function (value) { expandProperties.useCustomClose = !!value; };
    mraid._setOrientationPropertyAllowOrientationChange = function (value) { orientationProperties.allowOrientationChange = !!value; };
    mraid._setOrientationPropertyForceOrientation = function (value) { orientationProperties.forceOrientation = value; };
    mraid._setResizePosition = function (x, y, width, height) {
        resizeProperties.offsetX = x; resizeProperties.offsetY = y; resizeProperties.width = width; resizeProperties.height = height;
    };
    mraid._setResizePropertyCustomClosePosition = function (value) { resizeProperties.customClosePosition = value; };
    mraid._setResizePropertyAllowOffscreen = function (value) { resizeProperties.allowOffscreen = !!value; };
    mraid._setCurrentPosition = function (x, y, width, height) { currentPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setDefaultPosition = function (x, y, width, height) { defaultPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setMaxSize = function (width, height) { maxSize = { width: width, height: height }; };
    mraid._setScreenSize = function (width, height) { screenSize = { width: width, height: height }; };
    mraid._addFeature = function (feature) { features[feature] = true; };
    mraid._removeFeature = function (feature) { delete features[feature]; };

    /* MRAID 2.0 API for the creative */

    mraid.getVersion = function () { return "2.0"; };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return viewable; };
    mraid.supports = function (feature) { return features[feature] === true; };

    mraid.addEventListener = function (event, listener) {
        if (!contains(EVENTS, event) || typeof listener !== "function") {
            error("invalid event or listener: " + event, "addEventListener");
            return;
        }
        var handlers = listeners[event] = listeners[event] || [];
        if (!contains(handlers, listener)) handlers.push(listener);
    };

    mraid.removeEventListener = function (event, listener) {
        var handlers = listeners[event];
        if (!handlers) {
            error("no listeners for event: " + event, "removeEventListener");
            return;
        }
        if (listener === undefined) {
            delete listeners[event];
            return;
        }
        for (var i = handlers.length - 1; i >= 0; i--) if (handlers[i] === listener) handlers.splice(i, 1);
        if (handlers.length === 0) delete listeners[event];
    };

    mraid.open = function (url) {
        if (!url) {
            error("url is required", "open");
            return;
        }
        mraid._call("open?url=" + encodeURIComponent(url));
    };

    mraid.playVideo = function (url) {
        if (!url) {
            error("url is required", "playVideo");
            return;
        }
        mraid._call("open?url=" + encodeURIComponent(url));
    };

    mraid.close = function () {
        if (state === "hidden") return;
        mraid._call("close");
    };

    mraid.expand = function (url) {
        if (placementType === "interstitial") {
            error("expand is not allowed for interstitials", "expand");
            return;
        }
        if (state !== "default" && state !== "resized") {
            error("expand is not allowed in state " + state, "expand");
            return;
        }
        mraid._call(url ? "expand?url=" + encodeURIComponent(url) : "expand");
    };

    mraid.getExpandProperties = function () { return copy(expandProperties); };

    mraid.setExpandProperties = function (properties) {
        if (!properties) return;
        if (properties.width !== undefined) expandProperties.width = Math.round(Number(properties.width)) || 0;
        if (properties.height !== undefined) expandProperties.height = Math.round(Number(properties.height)) || 0;
        if (properties.useCustomClose !== undefined) expandProperties.useCustomClose = !!properties.useCustomClose;
        mraid._call("expandProperties?" + query({
            width: expandProperties.width,
            height: expandProperties.height,
            useCustomClose: expandProperties.useCustomClose
        }));
    };

    mraid.useCustomClose = function (value) {
        mraid.setExpandProperties({ useCustomClose: !!value });
    };

    mraid.getOrientationProperties = function () { return copy(orientationProperties); };

    mraid.setOrientationProperties = function (properties) {
        if (!properties) return;
        if (properties.forceOrientation !== undefined && !contains(ORIENTATIONS, properties.forceOrientation)) {
            error("invalid forceOrientation: " + properties.forceOrientation, "setOrientationProperties");
            return;
        }
        if (properties.allowOrientationChange !== undefined) orientationProperties.allowOrientationChange = !!properties.allowOrientationChange;
        if (properties.forceOrientation !== undefined) orientationProperties.forceOrientation = properties.forceOrientation;
        mraid._call("orientationProperties?" + query(orientationProperties));
    };

    mraid.getResizeProperties = function () { return copy(resizeProperties); };

    mraid.setResizeProperties = function (properties) {
        if (!properties) return;
        var width = Math.round(Number(properties.width));
        var height = Math.round(Number(properties.height));
        var offsetX = Math.round(Number(properties.offsetX));
        var offsetY = Math.round(Number(properties.offsetY));
        if (isNaN(width) || isNaN(height) || isNaN(offsetX) || isNaN(offsetY)) {
            error("width, height, offsetX and offsetY are required", "setResizeProperties");
            return;
        }
        if (width < 50 || height < 50) {
            error("the resized ad must be at least 50x50", "setResizeProperties");
            return;
        }
        var customClosePosition = properties.customClosePosition === undefined ? "top-right" : properties.customClosePosition;
        if (!contains(CLOSE_POSITIONS, customClosePosition)) {
            error("invalid customClosePosition: " + customClosePosition, "setResizeProperties");
            return;
        }
        resizeProperties = {
            width: width,
            height: height,
            offsetX: offsetX,
            offsetY: offsetY,
            customClosePosition: customClosePosition,
            allowOffscreen: properties.allowOffscreen === undefined ? true : !!properties.allowOffscreen
        };
        resizePropertiesSet = true;
        mraid._call("resizeProperties?" + query(resizeProperties));
    };

    mraid.resize = function () {
        if (placementType === "interstitial") {
            error("resize is not allowed for interstitials", "resize");
            return;
        }
        if (!resizePropertiesSet) {
            error("setResizeProperties must be called before resize", "resize");
            return;
        }
        mraid._call("resize");
    };

    mraid.getCurrentPosition = function () { return copy(currentPosition); };
    mraid.getDefaultPosition = function () { return copy(defaultPosition); };
    mraid.getMaxSize = function () { return copy(maxSize); };
    mraid.getScreenSize = function () { return copy(screenSize); };

    mraid.storePicture = function () { error("storePicture is not supported", "storePicture"); };
    mraid.createCalendarEvent = function () { error("createCalendarEvent is not supported", "createCalendarEvent"); };
})();
