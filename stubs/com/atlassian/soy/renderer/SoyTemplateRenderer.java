// Stand-in for the host API's SoyTemplateRenderer: renders a named template of a web resource module.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    void render(Appendable out, String moduleKey, String templateName, Map<String, Object> data) throws SoyException;

    void render(Appendable out, String moduleKey, String templateName, Map<String, Object> data, Map<String, Object> injectedData) throws SoyException;
}
