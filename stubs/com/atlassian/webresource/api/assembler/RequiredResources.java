// Stand-in for the host API's RequiredResources: the web resources a page asks for.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {
    RequiredResources requireContext(String context);
}
