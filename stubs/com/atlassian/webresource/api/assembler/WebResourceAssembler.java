// Stand-in for the host API's WebResourceAssembler: gathers the web resources of a page.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
