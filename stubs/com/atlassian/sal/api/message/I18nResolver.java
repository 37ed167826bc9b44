// Stand-in for the host API's I18nResolver: the plug-in's translated texts.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key, Serializable... arguments);
}
