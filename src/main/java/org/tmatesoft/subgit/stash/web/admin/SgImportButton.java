/*
 * Renders the "SVN Mirror" button web panel for a repository. getHtml resolves the link to the
 * add-on's settings page from the render context, and writeImportButton writes the button HTML.
 * The button is disabled when the context holds no repository. writeHtml writes the same HTML to a
 * Writer.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.repository.Repository;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class SgImportButton implements WebPanel {

    private final NavBuilder navBuilder;

    public SgImportButton(NavBuilder navBuilder) {
        this.navBuilder = navBuilder;
    }

    @Override
    public String getHtml(Map context) {
    	String navigator = getSettingsPageLink(context);
    	
        StringBuffer output = new StringBuffer();
		int marginTop = 0;
		writeImportButton(navigator, marginTop, output );

        return output.toString();
    }

	protected void writeImportButton(String navigator, int marginTop, StringBuffer output) {
		output.append("<div class=\"aui-buttons\" style=\"margin-right: 5px;\">");
		output.append("<a href=\"");
		// With no link, the href is empty and the button gets both the disabled class and the
		// disabled attribute.
		output.append(navigator == null ? "" : navigator);
		output.append("\"");
		output.append(" class=\"aui-button button" + (navigator == null ? " disabled" : "") + "\" role=\"button\" title=\"Mirror existing Subversion Repository\"");
		if (navigator == null) {
			output.append(" disabled=\"disabled\"");
		}
		// A margin of 0, which is what getHtml passes, adds no style attribute.
		if (marginTop != 0) {
			output.append(" style=\"margin-top:" + marginTop + "px; \"");
		}
		output.append(">");
		output.append("SVN Mirror");
		output.append("</a>");
		output.append("</div>");
	}

	protected String getSettingsPageLink(Map context) {
		LoggerFactory.getLogger(getClass()).debug("context is: " + context);
    	String navigator;
		Object map = context.get("repository");
        if (map instanceof Repository) {
            Repository repo = (Repository) map;
            String projectKey = repo.getProject().getKey();
            String repositorySlug = repo.getSlug();
            // For example, project key PRJ and slug repo give "<plugin servlets
            // path>/subgit_mirror/projects/PRJ/repos/repo/settings". A context without a
            // Repository under "repository" yields null.
            navigator = navBuilder.pluginServlets().buildRelative() + "/subgit_mirror/projects/" + projectKey + "/repos/" + repositorySlug + "/settings";
        } else {
        	navigator = null;
        }
		return navigator;
	}

    @Override
    public void writeHtml(Writer writer, Map context) throws IOException {
        writer.write(getHtml(context));
    }

}
