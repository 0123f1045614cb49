package com.zalvovan.uiview;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options of a CommonWebView. Made with its Builder; every option left unset keeps the
 * Builder's default.
 */
public class CommonWebViewConfiguration {
    private static final String TAG = CommonWebViewConfiguration.class.getSimpleName();

    /**
     * Immersive mode of the view's window: set (USE), cleared (NOT_USE) or left as it is (NONE).
     */
    public enum ImmersiveMode {
        NONE(0), USE(1), NOT_USE(2);

        private final int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        /** @return the code Unity uses for this mode in "useImmersiveSticky" */
        public int getValue() {
            return value;
        }
    }

    /**
     * The buttons of the controller bar. All of them are on until set off.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack = true;
        private boolean useForward = true;
        private boolean useRefresh = true;
        private boolean useBrowser = true;
        private boolean useShare = true;

        public void setUseBack(boolean useBack) { this.useBack = useBack; }

        public void setUseForward(boolean useForward) { this.useForward = useForward; }

        public void setUseRefresh(boolean useRefresh) { this.useRefresh = useRefresh; }

        public void setUseBrowser(boolean useBrowser) { this.useBrowser = useBrowser; }

        public void setUseShare(boolean useShare) { this.useShare = useShare; }

        public boolean isUseBack() { return useBack; }

        public boolean isUseForward() { return useForward; }

        public boolean isUseRefresh() { return useRefresh; }

        public boolean isUseBrowser() { return useBrowser; }

        public boolean isUseShare() { return useShare; }

        JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("useBack", useBack);
            json.put("useForward", useForward);
            json.put("useRefresh", useRefresh);
            json.put("useBrowser", useBrowser);
            json.put("useShare", useShare);
            return json;
        }
    }

    private final boolean useTitleBar;
    private final boolean useDetailTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useFloatingBackButton;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useRotation;
    private final boolean useProgressBar;
    private final boolean useNotShowToday;
    private final boolean useLocalData;
    private final ImmersiveMode useImmersiveSticky;

    private CommonWebViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        strokeColor = builder.strokeColor;
        useDim = builder.useDim;
        useFloatingBackButton = builder.useFloatingBackButton;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    /** A title bar with the page title and a close button. */
    public boolean isUseTitleBar() { return useTitleBar; }

    /** The title bar also shows the URL. */
    public boolean isUseDetailTitleBar() { return useDetailTitleBar; }

    /** Colour of the view's border, such as "#FFCC00". */
    public String getStrokeColor() { return strokeColor; }

    public boolean isUseDim() { return useDim; }

    public boolean isUseFloatingBackButton() { return useFloatingBackButton; }

    public boolean isUseControllerBar() { return useControllerBar; }

    public ControllerBarConfiguration getControllerBarConfiguration() { return controllerBarConfiguration; }

    /** When false, the screen orientation is locked while the view is open. */
    public boolean isUseRotation() { return useRotation; }

    public boolean isUseProgressBar() { return useProgressBar; }

    public boolean isUseNotShowToday() { return useNotShowToday; }

    /** The page may keep data: cache and DOM storage. */
    public boolean isUseLocalData() { return useLocalData; }

    public ImmersiveMode getUseImmersiveSticky() { return useImmersiveSticky; }

    /**
     * @return the options under the keys Unity uses; the controller bar as an object under
     * "controllerBarConfiguration", and the immersive mode as its code 0, 1 or 2
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("useTitleBar", useTitleBar);
            json.put("useDetailTitleBar", useDetailTitleBar);
            json.put("strokeColor", strokeColor);
            json.put("useDim", useDim);
            json.put("useFloatingBackButton", useFloatingBackButton);
            json.put("useControllerBar", useControllerBar);
            json.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            json.put("useRotation", useRotation);
            json.put("useProgressBar", useProgressBar);
            json.put("useNotShowToday", useNotShowToday);
            json.put("useLocalData", useLocalData);
            json.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }

    /**
     * Defaults: title bar on, detail title bar off, stroke colour "#FFCC00", dim off, floating
     * back button off, controller bar off with all its buttons on, rotation on, progress bar on,
     * "don't show today" off, local data off, immersive mode NONE.
     */
    public static class Builder {
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = false;
        private String strokeColor = "#FFCC00";
        private boolean useDim = false;
        private boolean useFloatingBackButton = false;
        private boolean useControllerBar = false;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = true;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        public CommonWebViewConfiguration build() {
            return new CommonWebViewConfiguration(this);
        }
    }
}
