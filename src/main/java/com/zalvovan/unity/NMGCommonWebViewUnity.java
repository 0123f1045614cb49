/*
 * Bridges Unity calls to CommonWebView: each static method takes plain strings and ints from
 * Unity, opens or describes the web view, and reports lifecycle events back through
 * NMGUnityPlayer.sendMessage as NMGMessage objects tagged with the caller's handler number. In the
 * two-argument show, a handler number of 0 means no listener is attached and nothing is sent back.
 * The configured show decodes a JSON string into a CommonWebViewConfiguration and falls back to
 * built-in values for any setting it could not read. nmg_commonWebView_getDefaultValue returns the
 * Builder's defaults to Unity as JSON.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>CommonWebView for Unity
<p>All methods use more than 2 argument. (One for Unity Handler Number)</p>
<p>if there is no need to use unity handler, use 0</b>
 */
public class NMGCommonWebViewUnity {
    /**
     * Version string of this Unity bridge, exposed as a public constant.
     */
    public static final String VERSION = "1.3.0.4000.2";
    private static final String TAG = NMGCommonWebViewUnity.class.getSimpleName();
    
    /**
     * CommonWebView location constant
     * @return location value
     */
    public static int nmg_commonWebView_getLocation(){
		return CommonWebView.COMMON_WEBVIEW;
	}
    
    /**
     * Open CommonWebView with url.
     */
    public static void nmg_commonWebView_show(final String url,
                                              final int handlerNum) {
        Log.i(TAG, "nmg_commonWebView_show (url:" + url + ")");

        // Handler 0 means Unity wants no callbacks, so the view is opened with a null listener and
        // no NMGMessage is ever sent.
        if (handlerNum == 0) {
            // Both branches post the work to the current activity's UI thread because Android
            // views must be touched there; this method itself returns before the view opens.
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonWebView.show(url, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each callback sends a new NMGMessage tagged with handlerNum whose
                    // "uiviewState" encodes the event: 0 opened, 1 closed, 2 failed, 3 rewarded,
                    // and the Unity side must decode these same numbers.
                    CommonWebView.show(url, new UIView.UIViewListener() {
                        @Override
                        public void onOpened() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 0);
                            NMGUnityPlayer.sendMessage(message);
                        }

                        @Override
                        public void onClosed() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 1);
                            NMGUnityPlayer.sendMessage(message);
                        }

                        @Override
                        public void onFailed() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 2);
                            NMGUnityPlayer.sendMessage(message);
                        }

						@Override
						public void onRewarded() {
							NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 3);
                            NMGUnityPlayer.sendMessage(message);
						}
                    });
                }
            });
        }
    }

    /**
     * Open CommonWebView with url and CommonWebViewConfiguration.
     */
    public static void nmg_commonWebView_show(final String url,
                                              final String configuration,
                                              final int handlerNum) {
        Log.i(TAG, "nmg_commonWebView_show (url:" + url + " , configuration: " + configuration + ")");

        // Fallback values for every setting; each is overwritten only when its key is read
        // successfully below.
        boolean _useTitleBar = true;
        boolean _useDetailTitleBar = true;
        String _strokeColor = "#FFCC00";
        boolean _useDim = false;
        boolean _useFloatingBackButton = false;

        boolean _useControllerBar = false;
        // Created before parsing so the Builder always receives a non-null controller bar
        // configuration, even when the JSON has no "controllerBarConfiguration" object.
        CommonWebViewConfiguration.ControllerBarConfiguration controllerBarConfiguration = new CommonWebViewConfiguration.ControllerBarConfiguration();

        boolean _useRotation = true;
        boolean _useProgressBar = true;
        boolean _useNotShowToday = false;
        boolean _useLocalData = false;
        CommonWebViewConfiguration.ImmersiveMode _useImmersiveSticky = CommonWebViewConfiguration.ImmersiveMode.NONE;

        // Keys are read in a fixed order, and each get call throws JSONException on a missing or
        // non-convertible value, so parsing stops at the first bad key: earlier values are kept
        // and later ones keep their fallbacks. For example, JSON holding only useTitleBar and
        // useDetailTitleBar takes those two from the JSON, while strokeColor stays "#FFCC00" and
        // every later setting keeps its fallback.
        try {
            // convert JSON string to CommonWebViewConfiguration values
            JSONObject commonWebViewSettingJson = new JSONObject(configuration);

            _useTitleBar = commonWebViewSettingJson.getBoolean("useTitleBar");
            _useDetailTitleBar = commonWebViewSettingJson.getBoolean("useDetailTitleBar");
            _strokeColor = commonWebViewSettingJson.getString("strokeColor");
            _useDim = commonWebViewSettingJson.getBoolean("useDim");
            _useFloatingBackButton = commonWebViewSettingJson.getBoolean("useFloatingBackButton");
            _useControllerBar = commonWebViewSettingJson.getBoolean("useControllerBar");

            // convert json to ControllerBarConfiguration
            JSONObject controllerBarSettingJson = commonWebViewSettingJson.getJSONObject("controllerBarConfiguration");

            // If the nested object lacks a key, the setters already called stay applied, and the
            // remaining bar flags and all top-level settings read after this point keep their
            // fallbacks.
            controllerBarConfiguration.setUseBack(controllerBarSettingJson.getBoolean("useBack"));
            controllerBarConfiguration.setUseForward(controllerBarSettingJson.getBoolean("useForward"));
            controllerBarConfiguration.setUseRefresh(controllerBarSettingJson.getBoolean("useRefresh"));
            controllerBarConfiguration.setUseBrowser(controllerBarSettingJson.getBoolean("useBrowser"));
            controllerBarConfiguration.setUseShare(controllerBarSettingJson.getBoolean("useShare"));

            _useRotation = commonWebViewSettingJson.getBoolean("useRotation");
            _useProgressBar = commonWebViewSettingJson.getBoolean("useProgressBar");
            _useNotShowToday = commonWebViewSettingJson.getBoolean("useNotShowToday");
            _useLocalData = commonWebViewSettingJson.getBoolean("useLocalData");
            // Unity sends the immersive mode as an int, which getImmersiveMode maps to the enum.
            _useImmersiveSticky = getImmersiveMode(commonWebViewSettingJson.getInt("useImmersiveSticky"));
        } catch (JSONException e) {
            // The error is only logged, and the view is still opened with whatever configuration
            // was parsed up to the failing key.
            e.printStackTrace();
        }

        CommonWebViewConfiguration commonWebViewConfiguration = new CommonWebViewConfiguration.Builder()
                .setUseTitleBar(_useTitleBar)
                .setUseDetailTitleBar(_useDetailTitleBar)
                .setStrokeColor(_strokeColor)
                .setUseDim(_useDim)
                .setUseFloatingBackButton(_useFloatingBackButton)
                .setUseControllerBar(_useControllerBar)
                .setControllerBarConfiguration(controllerBarConfiguration)
                .setUseRotation(_useRotation)
                .setUseProgressBar(_useProgressBar)
                .setUseNotShowToday(_useNotShowToday)
                .setUseLocalData(_useLocalData)
                .setUseImmersiveSticky(_useImmersiveSticky)
                .build();
        // This overload shows the view on the calling thread and attaches the listener even when
        // handlerNum is 0, in which case messages go out tagged 0; its uiviewState codes match
        // those of the two-argument overload.
        CommonWebView.show(url, commonWebViewConfiguration, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("uiviewState", 0);
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onClosed() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("uiviewState", 1);
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onFailed() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("uiviewState", 2);
                NMGUnityPlayer.sendMessage(message);
            }

			@Override
			public void onRewarded() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("uiviewState", 3);
                NMGUnityPlayer.sendMessage(message);
            }
        });
    }

    /**
     * Get default CommonWebView configuration values as JSON
     */
    public static String nmg_commonWebView_getDefaultValue() {
        // The Builder has nothing set, so the JSON reflects the Builder's own defaults, not the
        // fallback values used in the configured show.
        CommonWebViewConfiguration config = new CommonWebViewConfiguration.Builder().build();
        String json = config.toJSONObject().toString();
        Log.i(TAG, "nmg_commonWebView_getDefaultValue  (configuration: " + json + ")");
        return json;
    }

    /**
     * Maps Unity's int code to ImmersiveMode: 0 is NONE, 1 is USE and 2 is NOT_USE. Any other
     * value, such as -1 or 5, also becomes NONE instead of failing.
     */
    private static CommonWebViewConfiguration.ImmersiveMode getImmersiveMode(int value) {
        switch (value) {
            case 0: return CommonWebViewConfiguration.ImmersiveMode.NONE;
            case 1: return CommonWebViewConfiguration.ImmersiveMode.USE;
            case 2: return CommonWebViewConfiguration.ImmersiveMode.NOT_USE;
            default: return CommonWebViewConfiguration.ImmersiveMode.NONE;
        }
    }
}
