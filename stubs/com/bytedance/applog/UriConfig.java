// Stand-in for the analytics SDK's UriConfig (outside SDK, not here): the collection domain.
package com.bytedance.applog;

public class UriConfig {
    private final String domain;

    private UriConfig(String domain) {
        this.domain = domain;
    }

    public static UriConfig createByDomain(String domain, String[] extraDomains) {
        return new UriConfig(domain);
    }

    public String getDomain() { return domain; }
}
