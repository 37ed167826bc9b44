// Stand-in for the host API's LoginUriProvider: the URL of the host's login page.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
