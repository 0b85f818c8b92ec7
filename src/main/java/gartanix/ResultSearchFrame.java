/*
 * Queries two remote TAP services for image cutouts within a circle around a sky position and
 * shows the results in a table window. The constructor sends the same ADQL query to each service,
 * parses each VOTable reply with JDOM, and appends one value per row to eleven parallel lists.
 * Those lists then become the rows of a JTable. The last column gets a renderer and an editor
 * built with this frame. The static downloadFile saves the body of a URL to a local file and
 * reports success as a boolean.
 */
package gartanix;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

final class ResultSearchFrame  extends JFrame 
{
	private  JPanel mainPanel;
	private  JPanel tablePanel;
	private  JPanel buttonPanel; 
	
	/**
	 * These are parallel lists, one per table column. Entry i of every list belongs to row i, so
	 * all of them must keep the same length for the table to be built.
	 */
	private  ArrayList  ids;
	private  ArrayList  dataIds;
	private  ArrayList  titles;
	private  ArrayList  instruments;
	private  ArrayList  bandNames;
	private  ArrayList  naxis1Values;
	private  ArrayList  naxis2Values;
	private  ArrayList  scale1Values;
	private  ArrayList  scale2Values;
	private  ArrayList  fileSizes;
	private  ArrayList  accessRefs;
	
	/**
	 * These are column positions in the table: 1 is the Data ID column, and 10 is the last,
	 * unnamed column that holds the access reference.
	 */
	static int dataIdColumnIndex = 1;
	static int actionColumnIndex = 10;
	
	/**
	 * Component given at construction.
	 */
	Component  owner;
	
	/**
	 * Returns whether the whole body reached fileName; on an error, or a body shorter than its
	 * stated length, the error is printed and no partial file is left.
	 */
	public static boolean downloadFile( String urlString, String fileName )
	{
		try{
			URL url = new URL( urlString );
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setRequestMethod( "GET" );
			// Redirects are not followed, so what is read is the reply to this first request.
			urlConnection.setInstanceFollowRedirects( false );
			urlConnection.connect();
			
			// For an error status, getInputStream throws an IOException, which reaches the outer
			// catch and makes the method return false before any file is opened.
			InputStream inputStream = urlConnection.getInputStream();
			
			byte[] buffer = new byte[ 1024 ];
			int bytesRead = 0;
			
			FileOutputStream outputStream = null;
			try{
				outputStream = new FileOutputStream( fileName );
				
				long total = 0;
				// read returns -1 at the end of the stream, and a read of zero bytes writes
				// nothing, so only the end of the stream stops the loop.
				while( ( bytesRead = inputStream.read( buffer ) ) >= 0 ){ 
					outputStream.write( buffer, 0, bytesRead );
					total += bytesRead;
				}
				
				// getContentLengthLong gives -1 when the reply states no length, so the check
				// below cannot fail then. With 700 bytes read of 1000 stated, it throws and
				// control goes to the catch.
				outputStream.close();
				// a connection that closes early ends the stream without an error
				if( total < urlConnection.getContentLengthLong())
					throw new IOException( "download cut short after " + total + " of " + urlConnection.getContentLengthLong() + " bytes" );
			}catch( Exception exception ) {
				// The catch closes and deletes the partial file, then rethrows to the outer
				// handlers. Closing again in the finally does nothing further to an already closed
				// stream.
				urlConnection.disconnect();
				if( outputStream != null ){
					outputStream.close();
					new File( fileName ).delete();
				}
				throw exception;
			}finally{
				if( outputStream != null ){
					try{
						outputStream.close();
					}catch( IOException ioException ){
					}
				}
			}
			
			// This is reached only when the whole body was written and the stream was closed.
			urlConnection.disconnect();
			return true;
		}catch( MalformedURLException exception ){
			// Every failure is printed and ends the download with false.
			exception.printStackTrace();
			return false;
		}catch( ProtocolException exception ){
			exception.printStackTrace();
			return false;
		}catch( IOException exception ){
			exception.printStackTrace();
			return false;
		}catch( Exception exception ){
			exception.printStackTrace();
			return false;
		}
	}

	ResultSearchFrame( double raValue, double decValue, double queryRadiusValue, Component ownerValue ){

		owner       = ownerValue;
		
		// A vertical box stacks the table panel above the button panel.
		mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ));
		getContentPane().add( mainPanel );  

		// The table panel is fixed at 1000 by 880 pixels.
		tablePanel  = new JPanel();
		Dimension tablePanelSize = new Dimension();
		tablePanelSize.width = 1000;
		tablePanelSize.height = 880;
		tablePanel.setPreferredSize( tablePanelSize );
		tablePanel.setMinimumSize( tablePanelSize );
		tablePanel.setMaximumSize( tablePanelSize );
		
		ids            = new  ArrayList();
		dataIds        = new  ArrayList();
		titles         = new  ArrayList();
		instruments    = new  ArrayList();
		bandNames      = new  ArrayList();
		naxis1Values   = new  ArrayList();
		naxis2Values   = new  ArrayList();
		scale1Values   = new  ArrayList();
		scale2Values   = new  ArrayList();
		fileSizes      = new  ArrayList();
		accessRefs     = new  ArrayList();
		// one entry a row goes to each list
		ArrayList[] lists = { ids, dataIds, titles, instruments, bandNames, naxis1Values, naxis2Values, scale1Values, scale2Values, fileSizes, accessRefs };
		
		// Any failure from here on, in either query, lands in the catch at the end, so the rows
		// completed before it are kept.
		try{
			// The position and radius are put straight into the ADQL Region circle, and the query
			// is URL-encoded as one parameter value; the same query is sent to the second service below.
			String urlName = "http://jvo.nao.ac.jp/skynode/do/tap/moircs/sync?REQUEST=queryData&QUERY=" + URLEncoder.encode( "SELECT * FROM image_cutout WHERE Region('Circle " + raValue + " " + decValue + " " + queryRadiusValue + "')", "UTF-8" );
			
			URL url = new URL( urlName );
			
			InputStream in =  url.openStream();
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities of the remote document
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			Document doc = builder.build( in );
			Element root = doc.getRootElement();
			Namespace ns = root.getNamespace();
			// Only the first RESOURCE and its first TABLE are read. JDOM's getChild returns null
			// when a child is missing, so a reply without them throws on the next call and ends
			// the reading.
			Element resource = root.getChild( "RESOURCE", ns );
			Element table = resource.getChild( "TABLE", ns );
			
			HashMap fields = new HashMap();
			
			Iterator fieldIterator = table.getChildren( "FIELD", ns ).iterator();
			while( fieldIterator.hasNext()){
				Element currentField = (Element) fieldIterator.next();    
				// Maps each FIELD name to a column number parsed from its ID after the first
				// character; an ID of x7 gives 7. An ID whose rest is not a number throws.
				int fieldIndex = Integer.parseInt( currentField.getAttributeValue( "ID" ).substring( 1 ));
				fields.put( currentField.getAttributeValue( "name" ), fieldIndex );
			}	
				
			Iterator tableDataIterator = table.getChild( "DATA", ns ).getChild( "TABLEDATA", ns ).getChildren( "TR", ns ).iterator();
			while( tableDataIterator.hasNext()){
				Element currentTableDataLine = (Element) tableDataIterator.next();        
				Iterator tableDataLineIterator = currentTableDataLine.getChildren( "TD", ns ).iterator();
				
				// Columns are counted from 1 to line up with the FIELD numbers, and column 1
				// always goes to ids, whatever its field.
				int colIndex = 1;
				while( tableDataLineIterator.hasNext()){
					
					Element currentTableDataText = (Element) tableDataLineIterator.next();
					if( colIndex == 1){
						ids.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "DATA_ID" )){
						dataIds.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "TITLE" )){
						titles.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "INSTRUMENT" )){
						instruments.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "BAND_NAME" )){
						bandNames.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "NAXIS1" )){
						naxis1Values.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "NAXIS2" )){
						naxis2Values.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "SCALE1" )){
						scale1Values.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "SCALE2" )){
						scale2Values.add( currentTableDataText.getText());
					}else if( colIndex == (Integer) fields.get( "FILE_SIZE" )){
						// Sizes over 1024 are divided by 1024 at each step, up to TB, and printed
						// with two decimals. For example, 3500000 gives 3417.97 kB, then 3.34 MB.
						// Sizes of 1024 or less print as whole bytes, so 512.7 gives 512 Bytes.
						// Text that is not a number throws and ends the reading.
						double fileSize = Double.parseDouble( currentTableDataText.getText());
						
						if( fileSize > 1024 ){
							fileSize /= 1024.0;
							String fileSizeUnit = "kB";
							if( fileSize > 1024 ){
								fileSize /= 1024.0;
								fileSizeUnit = "MB";
								if( fileSize > 1024 ){
									fileSize /= 1024.0;
									fileSizeUnit = "GB";
									if( fileSize > 1024 ){
										fileSize /= 1024.0;
										fileSizeUnit = "TB";
									}
								}
							}
							fileSizes.add( String.format( "%6.2f %s", fileSize, fileSizeUnit ));
						}else{
							fileSizes.add( String.format( "%3d %s", (int) fileSize, "Bytes" ));
						}
					}else if( colIndex == (Integer) fields.get( "ACCESS_REF" )){
						accessRefs.add( currentTableDataText.getText());
					}
					
					colIndex ++;
				}
				// a row that lacks a field ends the reading like any other error
				for( int k = 0; k < lists.length; k++ )
					if( lists[ k ].size() != ids.size())
						throw new IOException( "row " + ids.size() + " lacks a field" );
			}        
			
			// The second service is queried the same way, with its own field map built from its
			// own reply, and its rows are appended after those of the first service.
			String urlName2 = "http://jvo.nao.ac.jp/skynode/do/tap/spcam/sync?REQUEST=queryData&QUERY=" + URLEncoder.encode( "SELECT * FROM image_cutout WHERE Region('Circle " + raValue + " " + decValue + " " + queryRadiusValue + "')", "UTF-8" );
			URL url2 = new URL( urlName2 );
				
			InputStream in2 =  url2.openStream();
			SAXBuilder builder2 = new SAXBuilder();
			builder2.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder2.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			Document doc2 = builder2.build( in2 );
			Element root2 = doc2.getRootElement();
			Namespace ns2 = root2.getNamespace();
			Element resource2 = root2.getChild( "RESOURCE", ns2 );
			Element table2 = resource2.getChild( "TABLE", ns2 );
				
			HashMap fields2 = new HashMap();
				
			Iterator fieldIterator2 = table2.getChildren( "FIELD", ns2 ).iterator();
			while( fieldIterator2.hasNext()){
				Element currentField = (Element) fieldIterator2.next();    
				int fieldIndex2 = Integer.parseInt( currentField.getAttributeValue( "ID" ).substring( 1 ));
				fields2.put( currentField.getAttributeValue( "name" ), fieldIndex2 );
			}	
				
			Iterator tableDataIterator2 = table2.getChild( "DATA", ns2 ).getChild( "TABLEDATA", ns2 ).getChildren( "TR", ns2 ).iterator();
			while( tableDataIterator2.hasNext()){
				Element currentTableDataLine2 = (Element) tableDataIterator2.next();        
				Iterator tableDataLineIterator2 = currentTableDataLine2.getChildren( "TD", ns2 ).iterator();
					
				int colIndex2 = 1;
				while( tableDataLineIterator2.hasNext()){
					
					Element currentTableDataText2 = (Element) tableDataLineIterator2.next();
					if( colIndex2 == 1){
						ids.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "DATA_ID" )){
						dataIds.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "TITLE" )){
						titles.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "INSTRUMENT" )){
						instruments.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "BAND_NAME" )){
						bandNames.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "NAXIS1" )){
						naxis1Values.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "NAXIS2" )){
						naxis2Values.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "SCALE1" )){
						scale1Values.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "SCALE2" )){
						scale2Values.add( currentTableDataText2.getText());
					}else if( colIndex2 == (Integer) fields2.get( "FILE_SIZE" )){
						double fileSize2 = Double.parseDouble( currentTableDataText2.getText());
							
						if( fileSize2 > 1024 ){
							fileSize2 /= 1024.0;
							String fileSizeUnit2 = "kB";
							if( fileSize2 > 1024 ){
								fileSize2 /= 1024.0;
								fileSizeUnit2 = "MB";
								if( fileSize2 > 1024 ){
									fileSize2 /= 1024.0;
									fileSizeUnit2 = "GB";
									if( fileSize2 > 1024 ){
										fileSize2 /= 1024.0;
										fileSizeUnit2 = "TB";
									}
								}
							}
							fileSizes.add( String.format( "%6.2f %s", fileSize2, fileSizeUnit2 ));
						}else{
							fileSizes.add( String.format( "%3d %s", (int) fileSize2, "Bytes" ));
						}
					}else if( colIndex2 == (Integer) fields2.get( "ACCESS_REF" )){
						accessRefs.add( currentTableDataText2.getText());
					}
						
					colIndex2 ++;
				}
				// This is the same check as for the first service; it runs after each row so a
				// short row stops the reading at once.
				for( int k = 0; k < lists.length; k++ )
					if( lists[ k ].size() != ids.size())
						throw new IOException( "row " + ids.size() + " lacks a field" );
			}
		}catch( Exception exception ){
			// The error is printed, the rows read in full are kept, and a row cut short is dropped.
			exception.printStackTrace();
			// Cuts every list to the shortest length. If 5 ids were read but one list has only 4
			// entries, rows becomes 4 and every list is cut to 4.
			int rows = ids.size();
			for( int k = 0; k < lists.length; k++ )
				rows = Math.min( rows, lists[ k ].size());
			for( int k = 0; k < lists.length; k++ )
				while( lists[ k ].size() > rows )
					lists[ k ].remove( rows );
		}

		// Each row takes its values in the same order as the header below, with the access
		// reference last.
		Vector tableVector = new Vector();
		for( int i = 0; i < ids.size(); i++ ){
			Vector tableLineVector = new Vector();
			tableLineVector.add( ids.get( i ));
			tableLineVector.add( dataIds.get( i ));
			tableLineVector.add( titles.get( i ));
			tableLineVector.add( instruments.get( i ));
			tableLineVector.add( bandNames.get( i ));
			tableLineVector.add( naxis1Values.get( i ));
			tableLineVector.add( naxis2Values.get( i ));
			tableLineVector.add( scale1Values.get( i ));
			tableLineVector.add( scale2Values.get( i ));
			tableLineVector.add( fileSizes.get( i ));
			tableLineVector.add( accessRefs.get( i ));
			tableVector.add( tableLineVector);
		}
			
		Vector tableHeaderVector = new Vector();
		tableHeaderVector.add( "ID" );
		tableHeaderVector.add( "Data ID" );
		tableHeaderVector.add( "TITLE" );
		tableHeaderVector.add( "INSTRUMENT" );
		tableHeaderVector.add( "BANDPASS" );
		tableHeaderVector.add( "NAXIS 1" );
		tableHeaderVector.add( "NAXIS 2" );
		tableHeaderVector.add( "Scale 1" );
		tableHeaderVector.add( "Scale 2" );
		tableHeaderVector.add( "File Size" );
		// The last column has an empty header, because its cells are drawn by the renderer set
		// below.
		tableHeaderVector.add( "" );
		
		JTable     table = new JTable( tableVector, tableHeaderVector );
		// Index 10 is the last of the eleven columns, the one filled from accessRefs.
		TableColumn actionColumn = table.getColumnModel().getColumn( actionColumnIndex );

		// The renderer and the editor both get this frame, and the editor also gets the table.
		actionColumn.setCellRenderer( new FileCellRenderer( this ));
		actionColumn.setCellEditor( new FileCellEditor( this, table ));
		// A minimum and maximum of 100 pixels fix the width of the last column.
		actionColumn.setMinWidth( 100 );
		actionColumn.setMaxWidth( 100 );
		actionColumn.setResizable( false );
		JScrollPane scrollPane = new JScrollPane( table );
		scrollPane.setPreferredSize( new Dimension( 980, 400 ));
		tablePanel.add( scrollPane );
		mainPanel.add( tablePanel );  
		
		// The button panel is fixed at 1000 by 50 pixels; nothing is added to it here.
		buttonPanel = new JPanel();
		Dimension buttonPanelSize = new Dimension();
		buttonPanelSize.width = 1000;
		buttonPanelSize.height = 50;
		buttonPanel.setPreferredSize( buttonPanelSize );
		buttonPanel.setMinimumSize( buttonPanelSize );
		buttonPanel.setMaximumSize( buttonPanelSize );
		mainPanel.add( buttonPanel );  
		// Both queries run inside the constructor, so the window appears only after they finish or
		// fail.
		pack();
		setTitle( "Image Cutout Available from JVO" );
		setVisible( true );
	}
}
