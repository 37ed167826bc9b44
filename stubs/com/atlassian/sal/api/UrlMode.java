// Stand-in for the host API's UrlMode: the form of a URL the host gives out.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, RELATIVE, AUTO
}
