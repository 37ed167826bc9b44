// Stand-in for the host API's PageBuilderService: the web resources of the page being built.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();
}
