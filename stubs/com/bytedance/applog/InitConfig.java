// Stand-in for the analytics SDK's InitConfig (outside SDK, not here): holds what the app sets.
package com.bytedance.applog;

public class InitConfig {
    private final String appId;
    private final String channel;
    private UriConfig uriConfig;
    private String userUniqueId;
    private boolean autoStart = true;
    private boolean launchTerminateEnabled;
    private boolean abEnable;
    private boolean logEnable;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() { return appId; }
    public String getChannel() { return channel; }
    public UriConfig getUriConfig() { return uriConfig; }
    public void setUriConfig(UriConfig uriConfig) { this.uriConfig = uriConfig; }
    public String getUserUniqueId() { return userUniqueId; }
    public void setUserUniqueId(String userUniqueId) { this.userUniqueId = userUniqueId; }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public void setLaunchTerminateEnabled(boolean enabled) { this.launchTerminateEnabled = enabled; }
    public void setAbEnable(boolean abEnable) { this.abEnable = abEnable; }
    public void setLogEnable(boolean logEnable) { this.logEnable = logEnable; }
}
