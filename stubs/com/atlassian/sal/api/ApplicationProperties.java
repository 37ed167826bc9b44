// Stand-in for the host API's ApplicationProperties: the host's base URL.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
