/*
 * Turns a UTF-8 XML configuration into screen objects in one recursive pass: parse() hands each
 * start tag its top-level loop reaches to parseElement, which dispatches on the tag name, reads
 * the attributes and recurses into child elements. Each built object goes into whichever vector
 * the caller passed: screen contents, soft-key handlers or message dialogs. Images named in
 * attributes go through a shared cache: the images table maps a key to a record id in imageStore,
 * indexStore gets a matching "key|id" record, and a miss triggers an HTTP fetch. Colours and the
 * player handler position pass between elements through static fields, so their values depend on
 * document order, and two parses running at once would share them.
 */
package ru.lormemex.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.BackAction;
import ru.lormemex.action.BackItem;
import ru.lormemex.action.CallAction;
import ru.lormemex.action.LinkAction;
import ru.lormemex.action.MenuAction;
import ru.lormemex.action.MenuGroup;
import ru.lormemex.action.MessageHandler;
import ru.lormemex.action.NoneAction;
import ru.lormemex.action.SmsAction;
import ru.lormemex.screen.FormScreen;
import ru.lormemex.screen.ImageRow;
import ru.lormemex.screen.ImageTab;
import ru.lormemex.screen.AnimatedImage;
import ru.lormemex.screen.ToggleImage;
import ru.lormemex.screen.field.ButtonField;
import ru.lormemex.screen.field.ItemListField;
import ru.lormemex.screen.field.TextBlock;
import ru.lormemex.screen.field.TextInputField;
import ru.lormemex.screen.widget.TextPairPanel;
import ru.lormemex.ui.list.ArrowScrollStrip;
import ru.lormemex.ui.list.BlankContainer;
import ru.lormemex.ui.list.GridMenu;
import ru.lormemex.ui.list.GroupPanel;
import ru.lormemex.ui.list.ScrollList;
import ru.lormemex.ui.widget.PageScreen;

/**
 * Builds the screen tree from a UTF-8 XML config in one pass over a kXML pull parser. Any event
 * above END_TAG is text, whitespace or another non-tag event that the loops skip.
 */
public final class ConfigParser {

	/**
	 * Title background colour from the messages element's title_bgcolor, read by each message
	 * parsed after it; parse() resets it to null.
	 */
	private static String titleBgColor;

	/**
	 * Body background colour from the messages element's body_bgcolor, read the same way as
	 * titleBgColor.
	 */
	private static String bodyBgColor;

	/**
	 * Last bgcolor seen on a body element, and the background that every later cell hands to its
	 * ToggleImage; it stays null if no body carried bgcolor. The view and body branches declare a
	 * local with the same name that shadows this field.
	 */
	private static String bgColor;
	
	/**
	 * Written from an item's bgcolor and forced to "FFFFFF" by the tabs and tab branches; only the
	 * tab branch reads it.
	 */
	private static String itemBgColor;

	/**
	 * Written by an item's sel_bgcolor branch and by every tab, then passed to ImageTab.
	 */
	private static String selBgColor;

	/**
	 * pos of the most recent player_handler handler; each choice uses it as its position, so a
	 * choice must come after that handler in the document, as its own children do.
	 */
	private static String playerHandlerPos;

	/**
	 * default_hide value from the messages element, passed to each TextPairPanel built afterwards.
	 */
	private static String defaultHide;
	
	/**
	 * Parses the whole document and returns the same screens vector it was given, with a
	 * FormScreen added for each view the top-level loop reaches. keyNames and keyCodes each get
	 * two codes appended on every call. XML errors become an IOException. A RecordStoreException
	 * from the image stores, or a NumberFormatException from a numeric attribute, propagates
	 * unchanged.
	 */
	public static Vector parse (byte[] data,
			RecordStore imageStore, 
			RecordStore indexStore,
			Hashtable images,
			Vector keyCodes, Vector keyNames,
			Vector screens) throws IOException, RecordStoreException {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(data),"UTF-8"));
			// 0 is the START_DOCUMENT event code.
			int state = 0;
			// Clear all static state so that nothing carries over from an earlier parse into this
			// one.
			titleBgColor = null;
			bodyBgColor = null;
			bgColor = null;
			playerHandlerPos = null;
			defaultHide = null;
			itemBgColor = null;
			selBgColor = null;
			keyNames.addElement(new Integer(-7));		   		// right soft button
			keyNames.addElement(new Integer(-32));
			keyCodes.addElement(new Integer(-6));		   		// left soft button
			keyCodes.addElement(new Integer(-31));
			// 1 is END_DOCUMENT. Each start tag seen here is parsed with null menuItems and
			// dialogs. Because parseElement consumes a parsed element's children, this loop only
			// sees tags outside any fully parsed element, such as each view under views.
			while ((state = parser.next()) != 1) {
				if (state == XmlPullParser.START_TAG) {
					parseElement(parser, screens, null, null, imageStore, indexStore, images,keyCodes, keyNames);
				}
			}
		} catch (XmlPullParserException e) {
			// The parser's detail message is dropped, so callers see only this text.
			throw new IOException("Errors in input");
		}
		return screens;
	}

	/**
	 * Builds the object for the element at the current START_TAG and adds it to elements,
	 * menuItems or dialogs, depending on the tag. Apart from views, each branch returns with the
	 * parser on the element's own END_TAG. The callers' child loops call next() right after, so a
	 * branch that stops early or reads too far shifts every later sibling. A tag name that matches
	 * no branch returns without reading anything.
	 */
	private static void parseElement(KXmlParser parser, Vector elements, Vector menuItems,
			Vector dialogs, RecordStore imageStore, RecordStore indexStore, Hashtable images,
			Vector keyCodes, Vector keyNames) throws XmlPullParserException, IOException, RecordStoreException {
		String name = parser.getName();
		int state;
		if( name.equals("views"))
		{
			// the child elements are reached by the loop in parse()
		}
		else if (name.equals("view"))
		{
			// Defaults for a view that omits the attributes: black selection background, white
			// selection text and a white page.
			String sBgColor = "000000";
			String sFontColor = "FFFFFF";
			String bgColor = "FFFFFF";
			String rpid = "", pid = "", selId = "";
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("sel_bgcolor")) { 
					sBgColor = parser.getAttributeValue(i);
				} else if (attribute.equals("sel_fontcolor")) {
					sFontColor = parser.getAttributeValue(i);
				} else if (attribute.equals("bgcolor")) {
					bgColor = parser.getAttributeValue(i);
				} else if (attribute.equals("rpid")) {
					rpid = parser.getAttributeValue(i);
				} else if (attribute.equals("pid")) {
					pid = parser.getAttributeValue(i);
				} else if (attribute.equals("sel_id")) {
					selId = parser.getAttributeValue(i);
				} else if (attribute.equals("cancel_str")) {
					// The canvas label is set while the attributes are scanned, not when the view
					// is shown, so a later view with cancel_str replaces it.
					MainMidlet.AppContext.getCanvas().setLabel(parser.getAttributeValue(i));
				}
			}			
			state = parser.next();
			// A view owns fresh vectors for its children, its handlers and its message dialogs.
			// Every descendant writes its handlers and dialogs into these unless an element in
			// between passes its own vector.
			Vector tempVector = new Vector();
			Vector viewMenuItems = new Vector();
			Vector viewDialogs = new Vector();
			// Skip text after the start tag so the loop below begins on a child START_TAG or on
			// this view's END_TAG; an empty view ends here without recursion.
			while (state > XmlPullParser.END_TAG) {
				state = parser.next();
			}
			// Child loop shared by every container branch: seek the next start tag, let the
			// recursive call consume that child up to its end tag, step past it, skip text, and
			// stop on the parent's own end tag.
			while (state != XmlPullParser.END_TAG) {
				while (state != XmlPullParser.START_TAG) {
					state = parser.next();
				}
				parseElement(parser, tempVector, viewMenuItems, viewDialogs, imageStore, indexStore, images,keyCodes, keyNames);
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			}	    
			// Built only after the children, so the screen receives complete child, handler and
			// dialog vectors.
			elements.addElement(new FormScreen(pid, rpid, sBgColor, sFontColor, bgColor, selId, tempVector, 
					viewMenuItems, viewDialogs));
		}
		else if (name.equals("top") || 
				name.equals("bottom"))
		{
			// top and bottom share one branch, and the tag name is passed on to GroupPanel. Their
			// children use the enclosing view's handler and dialog vectors.
			state = parser.next();
			Vector tempVector = new Vector();
			while (state > XmlPullParser.END_TAG) {
				state = parser.next();
			}
			while (state != XmlPullParser.END_TAG) {
				while (state != XmlPullParser.START_TAG) {
					state = parser.next();
				}
				parseElement(parser, tempVector, menuItems, dialogs, imageStore, indexStore, images, keyCodes, keyNames);
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			}    
			elements.addElement(new GroupPanel(tempVector, "FFFFFF", name));
		}
		else if (name.equals("body"))
		{
			// Defaults for a body without the matching attributes; the video quality starts at 2
			// within a range of 0 to 4.
			String panelMaxHeight = "SMALLTEXT";
			Image panelLogo = null;
			String panelBgColor = "FFFFFF";
			String panelStyle = "#FFFFFF";
			String bgColor = "FFFFFF";
			String thumbColor = "FFFFFF", thumbShadowColor = "FFFFFF", trackColor = "FFFFFF";
			int rows = 0, columns = 0;
			String type = null;
			String playerType = "1";
			String url = null;
			String channelId = null;
			int videoHeight = 0;
			int videoWidth = 0;
			int minQuality = 0;
			int startQuality = 2;
			int maxQuality = 4;
    		String playerVersion = "3";
    		int maxSize = 0;
    		String lngId = "2";
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("bgcolor")) {
					bgColor = parser.getAttributeValue(i);
					// The local shadows the static field, so the value is copied into the field
					// explicitly for cells parsed later.
					ConfigParser.bgColor = bgColor;
				} else if (attribute.equals("type")) {
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("scroll_primary_color")) {
					thumbColor = parser.getAttributeValue(i);
				} else if (attribute.equals("scroll_secondary_color")) {
					thumbShadowColor = parser.getAttributeValue(i);
				} else if (attribute.equals("scroll_bg_color")) {
					trackColor = parser.getAttributeValue(i);
				} else if (attribute.equals("rows")) {
					// Numeric attributes go through Integer.valueOf, so a non-numeric value throws
					// NumberFormatException, which parse() does not convert.
					rows = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("columns")) {
					columns = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("player_type")) {
					playerType = parser.getAttributeValue(i);
				} else if (attribute.equals("url")) {
					url = parser.getAttributeValue(i);
				} else if (attribute.equals("channel_id")) {
					channelId = parser.getAttributeValue(i);
				} else if (attribute.equals("video_height")) {
					videoHeight = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("video_width")) {
					videoWidth = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("start_quality")) {
					startQuality = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("min_quality")) {
					minQuality = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("max_quality")) {
					maxQuality = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("version")) {
					playerVersion = parser.getAttributeValue(i);
				} else if (attribute.equals("lng_id")) {
					lngId = parser.getAttributeValue(i);
				} else if (attribute.equals("max_size")) {
					maxSize = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("panel_max_height")) {
					panelMaxHeight = parser.getAttributeValue(i);
				} else if (attribute.equals("panel_logo")) {
					String s = parser.getAttributeValue(i);
					int id;
					byte[] imgData;
					// Cache lookup keyed by the attribute value itself. On a miss the bytes are
					// fetched and decoded once, and a failure in either step leaves imgData null,
					// so nothing is stored. On success the bytes become a new imageStore record
					// and indexStore gets a "key|id" record, for example "logo.png|7" for record
					// id 7; the table then maps the key to 7.
					Object obj = images.get(s);
					Image img = null;
					if (obj == null) {
						try {
							imgData = HttpClient.fetch(false, s);
							img = Image.createImage(imgData, 0, imgData.length);
						} catch (Throwable e) {
							// Catching Throwable also covers errors raised while decoding; the
							// logo is then absent and the body is still built.
							imgData = null;
						}
						if (imgData != null) {
							StringBuffer sb = new StringBuffer(s);
							id = imageStore.addRecord(imgData, 0, imgData.length);
							sb.append('|');
							sb.append(id);
							byte[] indexData = sb.toString().getBytes();
							indexStore.addRecord(indexData, 0, indexData.length);
							images.put(s, new Integer(id));
						}
					} else {
						id = ((Integer)obj).intValue();
						imgData = imageStore.getRecord(id);
					}
					// img is set only on a fresh fetch; bytes read back from the cache are decoded
					// here.
					if (imgData != null) {
						if (img == null) {
							panelLogo = Image.createImage(imgData, 0, imgData.length);
						} else {
							panelLogo = img;
						}
					}
				} else if (attribute.equals("panel_bgcolor")) {
					panelBgColor = parser.getAttributeValue(i);
				} else if (attribute.equals("panel_style")) {
					panelStyle = parser.getAttributeValue(i);
				}
			}
			// A body must carry type. A player body takes no children: only its end tag is
			// consumed.
			if(type.equals("player")) {
				elements.addElement(new PageScreen(playerType, url, channelId, minQuality, maxQuality, startQuality, videoHeight, videoWidth, playerVersion, maxSize, panelMaxHeight, panelLogo, panelBgColor, panelStyle, bgColor, lngId));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else {
				state = parser.next();
				Vector tempVector = new Vector();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
				while (state != XmlPullParser.END_TAG) {
					while (state != XmlPullParser.START_TAG) {	    	
						state = parser.next();
					}
					parseElement(parser, tempVector, menuItems, dialogs, imageStore, indexStore, images, keyCodes, keyNames);	    
					state = parser.next();
					while (state > XmlPullParser.END_TAG) {
						state = parser.next();
					}
				}
				// Types other than list and grid still parse their children but add nothing to
				// elements.
				if( type.equals("list")) {
					elements.addElement(new ScrollList(tempVector, bgColor, thumbColor, thumbShadowColor, trackColor));
				} else if (type.equals("grid")) {
					elements.addElement(new GridMenu(bgColor, rows, columns, tempVector));
				}
			}
		}
		else if (name.equals("item"))
		{
			String id = "";
			String shortDescr = "";
			String type = null;
			String descrFull = "";
			String path = "";
			String selId = "";
			Vector resultsVector = new Vector();
			String align = "left";
			String minHeight = "SMALLTEXT";
			String background = "FFFFFF";
			String dialNumber = null;
			String smsOkText = null;
			String smsFailText = null;
			// width and height default to "0"; they are kept as strings and passed to
			// AnimatedImage.
			String width = "0";
			String height = "0";
			boolean reload = false;
			Vector resultsHeight = new Vector();
			Vector resultsVectorClar = new Vector();
			Vector resultsColor = new Vector();
			int textType = 0;
			String picOn = "";
			String value = null;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("id")) { 
					id = parser.getAttributeValue(i);
				} else if (attribute.equals("type")) {
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("name")) {
					descrFull = parser.getAttributeValue(i);
				} else if (attribute.equals("sel_bgcolor")) { 
					selBgColor = parser.getAttributeValue(i);
					selBgColor = "d3d3d3";
				} else if (attribute.equals("key")) {
					shortDescr = parser.getAttributeValue(i);
				} else if (attribute.equals("pic")) {
					picOn = parser.getAttributeValue(i);
				} else if (attribute.equals("sel_id")) {
					selId = parser.getAttributeValue(i);
				} else if (attribute.equals("value")) {
					value = parser.getAttributeValue(i);
				} else if (attribute.equals("align")) {
					align = parser.getAttributeValue(i);
				} else if (attribute.equals("path")) {
					path = parser.getAttributeValue(i);
				} else if (attribute.equals("minheight")) {
					minHeight = parser.getAttributeValue(i);
				} else if (attribute.equals("bgcolor")) {
					background = parser.getAttributeValue(i); 
					// The value is also copied to the static field.
					itemBgColor = background;
				} else if (attribute.equals("number")) {
					dialNumber = parser.getAttributeValue(i);
				} else if (attribute.equals("send_ok")) {
					smsOkText = parser.getAttributeValue(i);
				} else if (attribute.equals("text_type")) {
					textType = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				} else if (attribute.equals("reload")) {
					String reloadStr = parser.getAttributeValue(i);
					// Only the exact string "true" enables reload; any other value leaves it
					// false. The cell, tab, handler and choice branches use the same rule.
					if (reloadStr.equals("true")) {
						reload = true;
					}
				} else if (attribute.equals("send_fail")) { 
					smsFailText = parser.getAttributeValue(i);
				} else if (attribute.equals("width")) { 
					width = parser.getAttributeValue(i);
				} else if (attribute.equals("height")) { 
					// height is kept whole for AnimatedImage and also split on ';' into
					// resultsHeight for separators. Empty pieces are kept, so "4;;6" gives "4",
					// "", "6", while a trailing ';' adds nothing, so "4;" gives just "4".
					String tmp = parser.getAttributeValue(i);
					height = tmp;
					int ptr = 0;

					StringBuffer sbSeparator = new StringBuffer();

					while(ptr < tmp.length()) {   	 	

						while (ptr < tmp.length()) {

							if (tmp.charAt(ptr) == ';') {
								ptr++;
								break;
							}

							sbSeparator.append(tmp.charAt(ptr));
							ptr++;
						}

						String abz = sbSeparator.toString();
						if (abz.length() >= 0){
							resultsHeight.addElement(abz);
							sbSeparator = new StringBuffer();
						}    		  
					}
				} else if (attribute.equals("color")) {
					// color is split the same way into resultsColor, and its entries pair with
					// resultsHeight by index.
					String s = parser.getAttributeValue(i);
					int ptr = 0;

					StringBuffer sbSeparator = new StringBuffer();

					while(ptr < s.length()) {   	 	

						while (ptr < s.length()) {

							if (s.charAt(ptr) == ';') {
								ptr++;
								break;
							}

							sbSeparator.append(s.charAt(ptr));
							ptr++;
						}

						String abz = sbSeparator.toString();
						if (abz.length() >= 0){
							resultsColor.addElement(abz);
							sbSeparator = new StringBuffer();
						}    		  
					}
				}
			}

			// pic is split only after every attribute has been read, so type and path are known
			// whatever the attribute order. Empty pieces are skipped here: "a.png;;b.png" yields
			// two names.
			String s = picOn;
			int ptr = 0;

			StringBuffer sbSeparator = new StringBuffer();

			while(ptr < s.length()) {   	 	

				while (ptr < s.length()) {

					if (s.charAt(ptr) == ';') {
						ptr++;
						break;
					}

					sbSeparator.append(s.charAt(ptr));
					ptr++;
				}

				String abz = sbSeparator.toString();
				Image pngImageOn = null;
				if (abz.length() > 0){
					int id2;
					byte[] imgDataOn;
					// For a preview the names go unloaded to AnimatedImage together with path;
					// every other type loads each image now.
					if (type.equals("preview")) {
						resultsVectorClar.addElement(abz);	    				
					} else {
						// Same cache as the panel logo, but keyed by path + name: path "img/" and
						// name "a.png" give the key "img/a.png".
						Object obj = images.get(path + abz);
						if (obj == null) {
							try {

								imgDataOn = HttpClient.fetch(false, path + abz);
								pngImageOn = Image.createImage(imgDataOn, 0, imgDataOn.length);
							} catch (Throwable e) {
								imgDataOn = null;
							}
							if (imgDataOn != null) {
								StringBuffer sb = new StringBuffer(path + abz);
								id2 = imageStore.addRecord(imgDataOn, 0, imgDataOn.length);
								sb.append('|');
								sb.append(id2);
								byte[] indexData = sb.toString().getBytes();
								indexStore.addRecord(indexData, 0, indexData.length);
								images.put(path + abz, new Integer(id2));
							}
						} else {
							id2 = ((Integer)obj).intValue();
							imgDataOn = imageStore.getRecord(id2);
						}
						// An image that fails to load is dropped, so resultsVector can be shorter
						// than the list of names and later images move up one place.
						if (imgDataOn != null) {
							if (pngImageOn == null) {
								resultsVector.addElement(Image.createImage(imgDataOn, 0, imgDataOn.length));
							} else {
								resultsVector.addElement(pngImageOn);
							}
						}		 		                                		    
					}
					sbSeparator = new StringBuffer();
				}    		  
			}    	

			if (type.equals("text")) {
				elements.addElement(new TextBlock(id, descrFull, resultsVector, minHeight, background));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else if (type.equals("img")) {
				elements.addElement(new ImageRow(minHeight, align, background, resultsVector));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			}  else if (type.equals("preview")) {
				elements.addElement(new AnimatedImage(id, path, resultsVectorClar, height, width, background));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else if (type.equals("menu") || type.equals("link") 
					|| type.equals("back") || type.equals("sms")
					|| type.equals("none") || type.equals("show_msg")
					|| type.equals("call")) {
				// Every action-like item type becomes one ButtonField that receives the type
				// string along with the dial number, SMS texts, value and reload flag.
				elements.addElement(new ButtonField(id, type, descrFull, resultsVector, minHeight, background, value, dialNumber, smsOkText, smsFailText, reload));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else if (type.equals("input")) {
				elements.addElement(new TextInputField(id, descrFull, resultsVector, minHeight, background, shortDescr, textType));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else if (type.equals("separator")) {
				Vector parseElements = new Vector(resultsHeight.size());
				for (int i = 0; i < resultsHeight.size(); i++) {
					// Each height entry becomes a blank TextBlock with the colour at the same
					// index. For example, height "2;5" and color "FF0000;00FF00" give two blocks,
					// so color needs at least as many entries as height.
					parseElements.addElement(new TextBlock(id, "", null, (String)resultsHeight.elementAt(i), (String)resultsColor.elementAt(i)));
				}
				elements.addElement(new BlankContainer(id, parseElements));
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			} else if (type.equals("ext")) {
				// Child elements are added to the enclosing elements vector itself, ahead of this
				// item. Handler children go into tempVector through the menuItems slot, and the
				// ItemListField receives those handlers.
				state = parser.next();
				Vector tempVector = new Vector();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
				while (state != XmlPullParser.END_TAG) {
					while (state != XmlPullParser.START_TAG) {
						state = parser.next();
					}
					parseElement(parser, elements, tempVector, dialogs, imageStore, indexStore, images, keyCodes, keyNames);	    
					state = parser.next();
					while (state > XmlPullParser.END_TAG) {
						state = parser.next();
					}
				}    			    	    	
				// Added after its children, so in elements it follows them.
				elements.addElement(new ItemListField(id, descrFull, resultsVector, minHeight, background, tempVector));	
			} else if (type.equals("tabs")) {
				state = parser.next();
				Vector tempVector = new Vector();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
				while (state != XmlPullParser.END_TAG) {
					while (state != XmlPullParser.START_TAG) {
						state = parser.next();
					}
					// Children are collected in tempVector, which the ArrowScrollStrip receives
					// together with selId.
					parseElement(parser, tempVector, menuItems, dialogs, imageStore, indexStore, images, keyCodes, keyNames);	    
					state = parser.next();
					while (state > XmlPullParser.END_TAG) {
						state = parser.next();
					}
				}
				// The shared item colour is reset to white before the strip is built, replacing
				// any bgcolor an earlier item stored.
				itemBgColor = "FFFFFF";
				elements.addElement(new ArrowScrollStrip(itemBgColor, tempVector, selId));
			} else {
				// An item of another type adds nothing, but its end tag is still consumed.
				state = parser.next();
				while (state > XmlPullParser.END_TAG) {
					state = parser.next();
				}
			}
		}
		else if (name.equals("cell"))
		{
			String id = "";
			String shortDescr = "";
			String descr = "";
			String type = null;
			String descrFull = null;
			String path = "";
			String dialNumber = null;
			String smsOkText = null;
			String smsFailText = null;
			Image pngImageOnLoaded = null;
			Image pngImageOffLoaded = null;
			boolean reload = false;
			// s1 holds the sel attribute and s2 the unsel attribute; each is an image name
			// resolved under path.
			String s1 = null;
			String s2 = null;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("name")) { 
					shortDescr = parser.getAttributeValue(i);
				} else if (attribute.equals("id")) { 
					id = parser.getAttributeValue(i);
				} else if (attribute.equals("type")) {
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("path")) {
					path = parser.getAttributeValue(i);
				} else if (attribute.equals("descr")) { 
					descr = parser.getAttributeValue(i);
				} else if (attribute.equals("value")) {
					descrFull = parser.getAttributeValue(i);
				} else if (attribute.equals("number")) {
					dialNumber = parser.getAttributeValue(i);
				} else if (attribute.equals("send_ok")) { 
					smsOkText = parser.getAttributeValue(i);
				} else if (attribute.equals("send_fail")) { 
					smsFailText = parser.getAttributeValue(i);
				} else if (attribute.equals("reload")) { 
					String sAttribute = parser.getAttributeValue(i);
					if (sAttribute.equals("true")) {
						reload = true;
					}
				} else if (attribute.equals("sel")) { 
					s1 = parser.getAttributeValue(i);
				} else if (attribute.equals("unsel")) { 
					s2 = parser.getAttributeValue(i);
				}
			}	
			// Loaded through the same cache as item pictures. A missing or empty name, or a failed
			// fetch or decode, leaves the image null.
			if ((s1 != null) && (s1.length() > 0)) {
				Object obj = images.get(path + s1);
				byte[] imgDataOnLoaded;
				int id2;
				if (obj == null) {
					try {

						imgDataOnLoaded = HttpClient.fetch(false, path + s1);
						pngImageOnLoaded = Image.createImage(imgDataOnLoaded, 0, imgDataOnLoaded.length);
					} catch (Throwable e) {
						imgDataOnLoaded = null;
					}
					if (imgDataOnLoaded != null) {
						StringBuffer sb = new StringBuffer(path + s1);
						id2 = imageStore.addRecord(imgDataOnLoaded, 0, imgDataOnLoaded.length);
						sb.append('|');
						sb.append(id2);
						byte[] indexData = sb.toString().getBytes();
						indexStore.addRecord(indexData, 0, indexData.length);
						images.put(path + s1, new Integer(id2));
					}
				} else {
					id2 = ((Integer)obj).intValue();
					imgDataOnLoaded = imageStore.getRecord(id2);
				}
				if (imgDataOnLoaded != null) {
					if (pngImageOnLoaded == null) {
						pngImageOnLoaded = Image.createImage(imgDataOnLoaded, 0, imgDataOnLoaded.length);
					}
				}

			}

			// The unsel image follows the same path as sel, with its own cache key.
			if ((s2 != null) && (s2.length() > 0)) {
				Object obj = images.get(path + s2);
				byte[] imgDataOffLoaded;
				int id2;
				if (obj == null) {
					try {

						imgDataOffLoaded = HttpClient.fetch(false, path + s2);
						pngImageOffLoaded = Image.createImage(imgDataOffLoaded, 0, imgDataOffLoaded.length);
					} catch (Throwable e) {
						imgDataOffLoaded = null;
					}
					if (imgDataOffLoaded != null) {
						StringBuffer sb = new StringBuffer(path + s2);
						id2 = imageStore.addRecord(imgDataOffLoaded, 0, imgDataOffLoaded.length);
						sb.append('|');
						sb.append(id2);
						byte[] indexData = sb.toString().getBytes();
						indexStore.addRecord(indexData, 0, indexData.length);
						images.put(path + s2, new Integer(id2));
					}
				} else {
					id2 = ((Integer)obj).intValue();
					imgDataOffLoaded = imageStore.getRecord(id2);
				}
				if (imgDataOffLoaded != null) {
					if (pngImageOffLoaded == null) {
						pngImageOffLoaded = Image.createImage(imgDataOffLoaded, 0, imgDataOffLoaded.length);
					}
				}

			}			
			// The background is the static bgColor from the last body parsed, not an attribute of
			// the cell.
			ToggleImage toggleImage = new ToggleImage(id, shortDescr, type, descr, descrFull, dialNumber, smsOkText, smsFailText, pngImageOnLoaded, pngImageOffLoaded, bgColor, reload);
			elements.addElement(toggleImage);
			state = parser.next();
			while (state > XmlPullParser.END_TAG) {
				state = parser.next();
			}
		}
		else if (name.equals("tab"))
		{
			String id = "";
			String shortDescr = "";
			String type = null;
			String descrFull = null;
			String path = "";
			String dialNumber = null;
			String smsOkText = null;
			String smsFailText = null;
			Image pngImageOnLoaded = null;
			boolean reload = false;
			String s1 = null;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("name")) { 
					shortDescr = parser.getAttributeValue(i);
				} else if (attribute.equals("id")) { 
					id = parser.getAttributeValue(i);
				} else if (attribute.equals("type")) {
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("path")) {
					path = parser.getAttributeValue(i);
				} else if (attribute.equals("value")) {
					descrFull = parser.getAttributeValue(i);
				} else if (attribute.equals("number")) {
					dialNumber = parser.getAttributeValue(i);
				} else if (attribute.equals("send_ok")) { 
					smsOkText = parser.getAttributeValue(i);
				} else if (attribute.equals("send_fail")) { 
					smsFailText = parser.getAttributeValue(i);
				} else if (attribute.equals("reload")) { 
					String sAttribute = parser.getAttributeValue(i);
					if (sAttribute.equals("true")) {
						reload = true;
					}
				} else if (attribute.equals("img_sel")) { 
					// A tab has a single image, named by img_sel.
					s1 = parser.getAttributeValue(i);
				}
			}	
			if ((s1 != null) && (s1.length() > 0)) {
				Object obj = images.get(path + s1);
				byte[] imgDataOnLoaded;
				int id2;
				if (obj == null) {
					try {
						imgDataOnLoaded = HttpClient.fetch(false, path + s1);
						// Prints the size to standard output on each cache miss; a failed fetch or
						// decode prints its stack trace instead.
						System.out.println("image data size " + imgDataOnLoaded.length);
						pngImageOnLoaded = Image.createImage(imgDataOnLoaded, 0, imgDataOnLoaded.length);
					} catch (Throwable e) {
						e.printStackTrace();
						imgDataOnLoaded = null;
					}
					if (imgDataOnLoaded != null) {
						StringBuffer sb = new StringBuffer(path + s1);
						id2 = imageStore.addRecord(imgDataOnLoaded, 0, imgDataOnLoaded.length);
						sb.append('|');
						sb.append(id2);
						byte[] indexData = sb.toString().getBytes();
						indexStore.addRecord(indexData, 0, indexData.length);
						images.put(path + s1, new Integer(id2));
					}
				} else {
					id2 = ((Integer)obj).intValue();
					imgDataOnLoaded = imageStore.getRecord(id2);
				}
				if (imgDataOnLoaded != null) {
					if (pngImageOnLoaded == null) {
						pngImageOnLoaded = Image.createImage(imgDataOnLoaded, 0, imgDataOnLoaded.length);
					}
				}

			}
			
			// Fixed colours: every tab overwrites both static fields, and ImageTab always gets
			// white and light grey whatever the attributes say.
			itemBgColor = "FFFFFF";
			selBgColor = "d3d3d3";
			ImageTab imageTab = new ImageTab(id, shortDescr, type, descrFull, dialNumber, smsOkText, smsFailText, pngImageOnLoaded, itemBgColor, selBgColor, reload);
			elements.addElement(imageTab);
			state = parser.next();
			while (state > XmlPullParser.END_TAG) {
				state = parser.next();
			}
		}
		else if (name.equals("handler"))
		{
			String type = null;
			String shortDescr = "";
			// The position defaults to "left" when pos is absent.
			String handlerName = "left";
			String descrFull = null;
			String dialNumber = null;
			String smsOkText = null;
			String smsFailText = null;
			boolean reload = false;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("type")) { 
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("name")) {
					shortDescr = parser.getAttributeValue(i);
				} else if (attribute.equals("pos")) { 
					handlerName = parser.getAttributeValue(i);
				} else if (attribute.equals("value")) {
					descrFull = parser.getAttributeValue(i);
				} else if (attribute.equals("number")) {
					dialNumber = parser.getAttributeValue(i);
				} else if (attribute.equals("send_ok")) { 
					smsOkText = parser.getAttributeValue(i);
				} else if (attribute.equals("send_fail")) { 
					smsFailText = parser.getAttributeValue(i);
				} else if (attribute.equals("reload")) { 
					String sAttribute = parser.getAttributeValue(i);
					if (sAttribute.equals("true")) {
						reload = true;
					}
				}
			}	    	    
			// Each handler type adds one action to menuItems, normally the enclosing view's or
			// message's vector, keyed by its position. The trailing null is the slot that choice
			// elements fill with type_id.
			if (type.equals("link")) {
				menuItems.addElement(new LinkAction(shortDescr, handlerName, descrFull, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("call")) {
				menuItems.addElement(new CallAction(shortDescr, handlerName, descrFull, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("back")) {
				menuItems.addElement(new BackAction(shortDescr, handlerName, descrFull, reload, null));			
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("show_msg")) {
				menuItems.addElement(new MessageHandler(shortDescr, handlerName, descrFull, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("none")) {
				menuItems.addElement(new NoneAction(handlerName, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("menu")) {
				menuItems.addElement(new MenuAction(shortDescr, handlerName, descrFull, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("fire")) {
				menuItems.addElement(new BackItem(shortDescr, handlerName, descrFull, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			} else if (type.equals("sms")) {
				menuItems.addElement(new SmsAction(shortDescr, handlerName, descrFull, dialNumber, smsOkText, smsFailText, null));
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}		    		
			} else if (type.equals("player_handler")) {
				// Stored in the static field before the children are parsed, so the nested choice
				// elements pick up this position.
				playerHandlerPos = handlerName;
				int state2 = parser.next();
				Vector tempVector = new Vector();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
				while (state2 != XmlPullParser.END_TAG) {
					while (state2 != XmlPullParser.START_TAG) {	    	
						state2 = parser.next();
					}
					// Children get tempVector as elements and the outer menuItems, so choices land
					// in the group while a nested handler still goes to the outer list.
					parseElement(parser, tempVector, menuItems, dialogs, imageStore, indexStore, images, keyCodes, keyNames);	    
					state2 = parser.next();
					while (state2 > XmlPullParser.END_TAG) {
						state2 = parser.next();
					}
				}							    		
				// The group is added to menuItems after its children, keyed by the same position.
				menuItems.addElement(new MenuGroup(handlerName, tempVector));
			} else {
				// Handlers of any other type add nothing, but their end tag is still consumed.
				int state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			}
		}
		else if (name.equals("choice"))
		{
			String typeId = null;			
			String type = null;
			String shortDescr = "";
			String descrFull = null;
			String dialNumber = null;
			String smsOkText = null;
			String smsFailText = null;
			boolean reload = false;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("type")) { 
					type = parser.getAttributeValue(i);
				} else if (attribute.equals("type_id")) {
					typeId = parser.getAttributeValue(i);
				} else if (attribute.equals("name")) {
					shortDescr = parser.getAttributeValue(i);
				} else if (attribute.equals("value")) {
					descrFull = parser.getAttributeValue(i);
				} else if (attribute.equals("number")) {
					dialNumber = parser.getAttributeValue(i);
				} else if (attribute.equals("send_ok")) { 
					smsOkText = parser.getAttributeValue(i);
				} else if (attribute.equals("send_fail")) { 
					smsFailText = parser.getAttributeValue(i);
				} else if (attribute.equals("reload")) { 
					String sAttribute = parser.getAttributeValue(i);
					if (sAttribute.equals("true")) {
						reload = true;
					}
				}
			}	    	    
			// Choices add to elements, which inside a player_handler is the group's vector.
			// type_id fills the last constructor slot, and the position comes from the static
			// field. Any other type adds nothing.
			if (type.equals("link")) {
				elements.addElement(new LinkAction(shortDescr, playerHandlerPos, descrFull, typeId));
			} else if (type.equals("call")) {
				elements.addElement(new CallAction(shortDescr, playerHandlerPos, descrFull, typeId));
			} else if (type.equals("back")) {
				elements.addElement(new BackAction(shortDescr, playerHandlerPos, descrFull, reload, typeId));
			} else if (type.equals("menu")) {
				elements.addElement(new MenuAction(shortDescr, playerHandlerPos, descrFull, typeId));
			} else if (type.equals("fire")) {
				elements.addElement(new BackItem(shortDescr, playerHandlerPos, descrFull, typeId));
			} else if (type.equals("sms")) {
				elements.addElement(new SmsAction(shortDescr, playerHandlerPos, descrFull, dialNumber, smsOkText, smsFailText, typeId));
			} else if (type.equals("show_msg")) {
				elements.addElement(new MessageHandler(shortDescr, playerHandlerPos, descrFull, typeId));
			} else if (type.equals("none")) {
				elements.addElement(new NoneAction(playerHandlerPos, typeId));
			}
			int state2 = parser.next();
			while (state2 > XmlPullParser.END_TAG) {
				state2 = parser.next();
			}
		}
		else if (name.equals("message"))
		{
			String text = "";
			String title = "";
			String show = "1";
			String messageId = "";
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("title")) { 
					title = parser.getAttributeValue(i);
				} else if (attribute.equals("show")) {
					show = parser.getAttributeValue(i);
				} else if (attribute.equals("message_id")) {
					messageId = parser.getAttributeValue(i);
				} else if (attribute.equals("text")) {
					text = parser.getAttributeValue(i);
				}
			}
			// Children get actions as their menuItems, so handler elements inside a message become
			// the dialog's actions rather than the view's soft keys.
			int state2 = parser.next();
			Vector actions = new Vector();
			while (state2 > XmlPullParser.END_TAG) {
				state2 = parser.next();
			}
			while (state2 != XmlPullParser.END_TAG) {
				while (state2 != XmlPullParser.START_TAG) {
					state2 = parser.next();
				}
				parseElement(parser, elements, actions, dialogs, imageStore, indexStore, images,keyCodes, keyNames);    
				state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			}	
			// The title colour, body colour and default-hide label come from the enclosing messages
			// element. They are read from the statics, so a message parsed before any messages
			// attributes gets null for them.
			dialogs.addElement(new TextPairPanel(MainMidlet.AppContext.getCanvas().getWidth(),
					MainMidlet.AppContext.getCanvas().getHeight(),
					titleBgColor, title,
					bodyBgColor, text, defaultHide,
					actions, show, messageId));
		}
		else if (name.equals("handlers"))
		{
			// A plain container: children use the caller's vectors, and nothing is added for the
			// handlers element itself.
			int state2 = parser.next();
			while (state2 > XmlPullParser.END_TAG) {
				state2 = parser.next();
			}
			while (state2 != XmlPullParser.END_TAG) {
				while (state2 != XmlPullParser.START_TAG) {
					state2 = parser.next();
				}
				parseElement(parser, elements, menuItems, dialogs, imageStore, indexStore, images,keyCodes, keyNames);
				state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			}	    
		}
		else if (name.equals("messages"))
		{
			// The static colours and hide label are set before the child loop, so every message
			// inside sees them. An attribute absent here keeps the value from an earlier messages
			// element in the same parse.
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String attribute = parser.getAttributeName(i);
				if (attribute.equals("title_bgcolor")) { 
					titleBgColor = parser.getAttributeValue(i);
				} else if (attribute.equals("body_bgcolor")) {
					bodyBgColor = parser.getAttributeValue(i);
				} else if (attribute.equals("default_hide")) {
					defaultHide = parser.getAttributeValue(i);
				}
			}
			int state2 = parser.next();
			while (state2 > XmlPullParser.END_TAG) {
				state2 = parser.next();
			}
			while (state2 != XmlPullParser.END_TAG) {
				while (state2 != XmlPullParser.START_TAG) {
					state2 = parser.next();
				}
				// Messages inside add their dialogs to the caller's dialogs vector, normally the
				// enclosing view's.
				parseElement(parser, elements, menuItems, dialogs, imageStore, indexStore, images,keyCodes, keyNames);
				state2 = parser.next();
				while (state2 > XmlPullParser.END_TAG) {
					state2 = parser.next();
				}
			}  			
		}
	}
}
