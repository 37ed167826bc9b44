/*
 * Builds the welcome-page HTML block for importing a Subversion repository: a heading, a paragraph
 * of text and an anchor styled as a primary button that points to the settings-page link from
 * getSettingsPageLink.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.nav.NavBuilder;

import java.util.Map;

public class SgWelcomeImportButton extends SgImportButton {

    public SgWelcomeImportButton(NavBuilder navBuilder) {
        super(navBuilder);
    }

    @Override
    public String getHtml(Map params) {
        String url = getSettingsPageLink(params);

        StringBuffer html = new StringBuffer();

        html.append("<h4>Mirror or import existing Subversion Repository</h4>");
        html.append("<p>Use installed SVN Mirror add-on to import data and history from Subversion Repository and " +
                "to keep Git repository in sync with Subversion project." +
                " Click on the button below to start.</p>");

        writeImportButton(url, html);

        return html.toString();
    }

    /**
     * A null link gives an empty href, an extra " disabled" class and a disabled attribute, so the
     * button is shown but inactive; otherwise the link is written into href as given.
     */
    private void writeImportButton(String link, StringBuffer html) {
        html.append("<a href=\"");
        html.append(link == null ? "" : link);
        html.append("\"");
        html.append(" class=\"aui-button aui-primary-button" + (link == null ? " disabled" : "") + "\" title=\"Import from Subversion Repository\"");
        if (link == null) {
            html.append(" disabled=\"disabled\"");
        }
        html.append(" style=\"margin-top:10px; margin-left:0px; \"");
        html.append(">");
        html.append("SVN Mirror");
        html.append("</a>");
    }
}
