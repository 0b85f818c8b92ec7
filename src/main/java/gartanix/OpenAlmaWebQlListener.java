/*
 * Builds a catalogue query for the cell's dataset id and opens it in a web viewer through
 * Test.openUrl.
 */
package gartanix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

final class OpenAlmaWebQlListener implements ActionListener {
  private CellPanel owner;

  OpenAlmaWebQlListener(CellPanel owner) {
    this.owner = owner;
  }

  @Override public final void actionPerformed(ActionEvent event) {
    String target = "http://jvo.nao.ac.jp/skynode/do/tap/alma_int/sync?REQUEST=doQuery&LANG=ADQL&QUERY=";
    // single quotes are doubled so the id stays one ADQL string literal
    String query = "SELECT * FROM cube WHERE dataset_id = '" + String.valueOf(owner.datasetId).replace("'", "''") + "'";

    try {
      // The query is URL-encoded into the query-service URL, and that whole URL is encoded again
      // because it travels as a single parameter of the viewer URL.
      String path = target + URLEncoder.encode(query, "UTF-8");
      Test.openUrl("http://jvo.nao.ac.jp/almawebql/ALMAWebQL.html?path=" + URLEncoder.encode(path, "UTF-8"));
    } catch (Exception ex) {
    }
  
  } //end actionPerformed
  
}
