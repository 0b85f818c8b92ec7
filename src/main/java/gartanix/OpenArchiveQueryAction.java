/*
 * When the action fires, builds a web page address for the panel's dataset id and opens it through
 * Test.openUrl.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

/**
 * Listener to open query page on archive site.
 * In this class each event is treated in context of CellPanel.
 */
final class OpenArchiveQueryAction implements ActionListener
{
	private CellPanel panel;


	OpenArchiveQueryAction(final CellPanel panel)
	{
		this.panel= panel;
	}

    /** overrided method */
	public final void actionPerformed(final ActionEvent evt)
	{
		final String tapQueryUrl= "http://archive.example/skynode/do/tap/alma_int/sync?REQUEST=doQuery&LANG=ADQL&QUERY=";
		final String query= "SELECT * FROM cube WHERE dataset_id = '"+ panel.datasetId +"'";
		final String webQlPageUrl= "http://archive.example/almawebql2/ALMAWebQL.html?path=";

		final String infoPageUrl= "http://archive.example/portal/alma/sv.do?action=dataset.info&datasetId="+ panel.datasetId;

		try
		{
			final String previousUrl= URLEncoder.encode(infoPageUrl, "UTF-8");
			// The query is encoded on its own, then again as part of the full query address, so
			// that address travels as a single path parameter. The info page address is passed as
			// the previous parameter.
			final String url= webQlPageUrl + URLEncoder.encode(tapQueryUrl + URLEncoder.encode(query, "UTF-8"),
				"UTF-8") +"&previous="+ previousUrl;
			Test.openUrl(url);
		}
		catch(Exception e) {}
	}
}
