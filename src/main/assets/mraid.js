// mraid.js: the MRAID interface an ad's markup calls (window.mraid), over the app's FlipboardMRAIDBridge (MraidView's
// JsBridge: open, expand, close, useCustomClose, playVideo, onPageLoaded). MraidView injects it before the ad's own
// scripts (MraidHtml) and sets its state from the app (MraidScripts: setPlacementType, setSupports, setScreenSize,
// setCurrentPosition, setDefaultPosition, fireReadyEvent, fireStateChangeEvent, fireViewableChangeEvent). Once the page
// has loaded it tells the app so (onPageLoaded), which then makes the ad ready.
(function () {
    var bridge = window.FlipboardMRAIDBridge;
    var listeners = {};
    var state = "loading";
    var placementType = "inline";
    var viewable = false;
    var supported = {};
    var screenSize = {width: 0, height: 0};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var defaultPosition = null;
    var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};

    function fire(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        (listeners[event] || []).slice().forEach(function (listener) {
            listener.apply(null, args);
        });
    }

    window.mraid = {
        LogLevelEnum: {DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4},
        logLevel: 0,

        // the ad's calls
        getVersion: function () { return "2.0"; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = listener ? (listeners[event] || []).filter(function (l) { return l !== listener; }) : [];
        },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supported[feature] === true; },
        getScreenSize: function () { return screenSize; },
        getMaxSize: function () { return screenSize; },
        getCurrentPosition: function () { return currentPosition; },
        getDefaultPosition: function () { return defaultPosition || currentPosition; },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) {
            for (var key in properties) expandProperties[key] = properties[key];
            if ("useCustomClose" in properties) bridge.useCustomClose(!!properties.useCustomClose);
        },
        useCustomClose: function (custom) {
            expandProperties.useCustomClose = !!custom;
            bridge.useCustomClose(!!custom);
        },
        open: function (url) { bridge.open(url); },
        expand: function () { bridge.expand(); },
        close: function () { bridge.close(); },
        playVideo: function (url) { bridge.playVideo(url); },

        // the app's calls
        setPlacementType: function (type) { placementType = type; },
        setSupports: function (feature, isSupported) { supported[feature] = isSupported; },
        setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
        setCurrentPosition: function (x, y, width, height) {
            var resized = width !== currentPosition.width || height !== currentPosition.height;
            currentPosition = {x: x, y: y, width: width, height: height};
            if (defaultPosition === null) defaultPosition = currentPosition;
            if (resized) fire("sizeChange", width, height);
        },
        setDefaultPosition: function (x, y, width, height) { defaultPosition = {x: x, y: y, width: width, height: height}; },
        fireReadyEvent: function () { fire("ready"); },
        fireStateChangeEvent: function (newState) {
            state = newState;
            fire("stateChange", newState);
        },
        fireViewableChangeEvent: function (isViewable) {
            viewable = isViewable;
            fire("viewableChange", isViewable);
        },
        fireErrorEvent: function (message, action) { fire("error", message, action); }
    };

    function loaded() { bridge.onPageLoaded(); }
    if (document.readyState === "complete") loaded(); else window.addEventListener("load", loaded);
})();
