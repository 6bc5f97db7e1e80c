/*
 * Describes the whole application as plain objects with public fields and their defaults, filled
 * by ConfigurationParser through reflection. The root holds global sections and the list of
 * states, each State subclass fixes its StateType in its constructor, and each control class
 * builds its runtime control through makeCT. The parser finds nested classes by simple name and
 * attributes by public field name, so renaming either changes the XML that is accepted.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.controls.ct.DynamicListCT;
import com.brinetec.key8a84329e.controls.ct.FreeLayoutCT;
import com.brinetec.key8a84329e.controls.ct.GalleryCT;
import com.brinetec.key8a84329e.controls.ct.HBarCT;
import com.brinetec.key8a84329e.controls.ct.HScrollCT;
import com.brinetec.key8a84329e.controls.ct.HTMLCT;
import com.brinetec.key8a84329e.controls.ct.HeaderCT;
import com.brinetec.key8a84329e.controls.ct.PictureCT;
import com.brinetec.key8a84329e.controls.ct.PushNewsCT;
import com.brinetec.key8a84329e.controls.ct.SeparatorCT;
import com.brinetec.key8a84329e.controls.ct.SlideMenuCT;
import com.brinetec.key8a84329e.controls.ct.StackCT;
import com.brinetec.key8a84329e.controls.ct.TableCT;
import com.brinetec.key8a84329e.controls.ct.TableCellCT;
import com.brinetec.key8a84329e.controls.ct.TableRowCT;
import com.brinetec.key8a84329e.controls.ct.TextCT;
import com.brinetec.key8a84329e.controls.ct.TextInputCT;
import com.brinetec.key8a84329e.controls.ct.VBarCT;
import com.brinetec.key8a84329e.controls.ct.VScrollCT;
import com.brinetec.key8a84329e.controls.ct.VideoCT;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The application described by the bundled configuration: global settings, then every screen
 * (state) with its controls. Read from XML by ConfigurationParser.
 */
public class Configuration {
	/** Raised by each new configuration published on the servers */
	public int version = 0;
	/**
	 * Unlike the sections below, it has no default object: the parser creates it only when an init
	 * element is present, so it is null otherwise.
	 */
	public Init init;
	/**
	 * These sections start with default objects, so an absent element leaves default values rather
	 * than null; an element of the same name replaces the whole object with a new one carrying its
	 * own attributes.
	 */
	public Paypal paypal = new Paypal();
	/**
	 * Each Server element is appended here, as this is the list whose item type is Server.
	 */
	public List<Server> serverList = new ArrayList<Server>();
	public Welcome welcome = new Welcome();
	public Customization customization = new Customization();
	/**
	 * Kept in document order; when ids repeat, getStateFromId finds only the first of them.
	 */
	public List<State> states = new ArrayList<State>();

	/**
	 * A new parser is made for each call, since a parser keeps the objects of the document it
	 * reads; null when the XML can't be read.
	 */
	public static Configuration read(InputStream is) {
		return new ConfigurationParser().readConfiguration(is);
	}

	/** @return the state with this id, or null when there is none */
	public State getStateFromId(Context ctx, String stateId) {
		// Linear search from the first state; a null stateId matches none, so null is returned.
		for (State state : states) {
			if (state.id.equals(stateId))
				return state;
		}
		return null;
	}

	public static class Init {
		public String state = "";
	}

	public static class Paypal {
		public String merchantName = "";
		public String liveAPPid = "";
		public String livePaymentAccount = "";
		public String testPaymentAccount = "";
	}

	public static class Server {
		public String url = "";
	}

	public static class Welcome {
		public String picture = "";
		public FreeLayoutState.PictureControl.StretchMode stretchMode = FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE;
		/**
		 * bgcolor and text have no default and stay null when their attributes are absent.
		 */
		public String bgcolor;
		public String text;
		public String textcolor = "#000000";
	}

	public static class Customization {
		public WelcomeCustomization welcome = new WelcomeCustomization();
		public Bar topBar = new Bar();
		public Bar bottomBar = new Bar();
	}

	public static class WelcomeCustomization {
		public String sound = "";
		/**
		 * Both are 2 unless a welcome element inside the customization gives them.
		 */
		public int screen1Duration = 2;
		public int screen2Duration = 2;
	}

	public static class Bar {
		/**
		 * 0 unless a topBar or bottomBar element gives it, since the parser matches these elements
		 * by field name.
		 */
		public int height = 0;
	}

	/**
	 * An enum attribute must spell the constant exactly, because the parser uses Enum.valueOf
	 * after trimming; state_free_layout in lower case fails.
	 */
	public enum StateType {
		STATE_SELECT_ITEM, STATE_DISPLAY_TEXT, STATE_CONTACT, STATE_RSS_STREAM, STATE_MEDIA_STREAM,
		STATE_SHOW_HTML, STATE_TABLE_ENTRIES, STATE_FREE_LAYOUT, STATE_DYNAMIC_LIST, STATE_PHONEBOOK,
		STATE_MAKE_CALL, STATE_SEND_SMS, STATE_OPEN_URL, STATE_OPEN_EMAIL
	}

	/**
	 * Base of every screen; the parser ties each control to the nearest State element enclosing
	 * it.
	 */
	public static class State {
		public String id = "";
		public StateType type;
		public String title = "";
		/**
		 * Not read from XML, as the parser has no reader for this type; FreeLayoutCT stores here,
		 * on its control's state, the list its data source returns.
		 */
		public DataSourceMng.DataSourceList dsl;

		/**
		 * Neither State nor ControlState has a no-argument constructor, so a bare element of
		 * either fails the parse; only their subclasses can be written.
		 */
		protected State(StateType type) {
			this.type = type;
		}
	}

	public static class MakeCallState extends State {
		public String phoneNumber = "";
		public MakeCallState() { super(StateType.STATE_MAKE_CALL); }
	}

	public static class SendSMSState extends State {
		public String phoneNumber = "";
		public String text = "";
		public SendSMSState() { super(StateType.STATE_SEND_SMS); }
	}

	public static class OpenUrlState extends State {
		public String url = "";
		public OpenUrlState() { super(StateType.STATE_OPEN_URL); }
	}

	public static class OpenEmailState extends State {
		public String to = "";
		public String subject = "";
		public String body = "";
		public OpenEmailState() { super(StateType.STATE_OPEN_EMAIL); }
	}

	public static class DisplayTextState extends State {
		/**
		 * Each Page element inside the state is appended here in document order.
		 */
		public List<Page> pages = new ArrayList<Page>();
		public DisplayTextState() { super(StateType.STATE_DISPLAY_TEXT); }

		public static class Page {
			public String type = "text";
			public String text = "";
			public String textformat = "";
			public String path = "";
		}
	}

	/** A state whose screen is built from a main control, with an optional slide menu */
	public static class ControlState extends State {
		/**
		 * A SlideMenuControl element goes to slideMenu, whose type matches exactly; any other
		 * control goes to mainControl while that is empty, and a second one fails the parse.
		 */
		public FreeLayoutState.Control mainControl;
		public FreeLayoutState.SlideMenuControl slideMenu;
		/**
		 * No default: null when the attribute is absent.
		 */
		public String datasource;
		protected ControlState(StateType type) { super(type); }
	}

	public static class DynamicListState extends ControlState {
		public DynamicListState() { super(StateType.STATE_DYNAMIC_LIST); }
	}

	public static class PhonebookState extends State {
		public List<PhonebookContact> contacts = new ArrayList<PhonebookContact>();
		public PhonebookState() { super(StateType.STATE_PHONEBOOK); }

		public static class PhonebookContact {
			public String fullname = "";
			public String position = "";
			public String company = "";
			public String mobilephone = "";
			public String email = "";
			public String notes = "";
		}
	}

	public static class SelectItemState extends State {
		public List<Item> items = new ArrayList<Item>();
		public SelectItemState() { super(StateType.STATE_SELECT_ITEM); }

		public static class Item {
			public String title = "";
			public String action = "";
		}
	}

	public static class ShowHTMLState extends State {
		public String url = "";
		public String html = "";
		public ShowHTMLState() { super(StateType.STATE_SHOW_HTML); }
	}

	public static class TableEntriesState extends State {
		public String text = "";
		public List<Entry> entries = new ArrayList<Entry>();
		public TableEntriesState() { super(StateType.STATE_TABLE_ENTRIES); }

		/** One row; its cells are separated by '|' */
		public static class Entry {
			public String cells = "";
		}
	}

	public static class ContactState extends State {
		/** shown in the empty message field */
		public String text = "";
		public ContactState() { super(StateType.STATE_CONTACT); }
	}

	public static class RSSStreamState extends State {
		public String url = "";
		public RSSStreamState() { super(StateType.STATE_RSS_STREAM); }
	}

	public static class MediaStreamState extends State {
		public String url = "";
		public MediaStreamState() { super(StateType.STATE_MEDIA_STREAM); }
	}

	public static class FreeLayoutState extends ControlState {
		public FreeLayoutState() { super(StateType.STATE_FREE_LAYOUT); }

		/**
		 * Base of every configured control; each field is read from an attribute of the control's
		 * element.
		 */
		public abstract static class Control {
			public enum SizeUnit { SIZE_UNIT_DP, SIZE_UNIT_PERCENT }

			public String id = "";
			/**
			 * Set by the parser after the attributes, to the nearest enclosing State, or null when
			 * the control is outside any state.
			 */
			public State state;
			/**
			 * 0 when not given; FreeLayoutCT then stretches a direct child across the full width.
			 */
			public int width = 0;
			public int height = 0;
			public SizeUnit sizeUnit = SizeUnit.SIZE_UNIT_DP;
			public String bgImg = "";
			public String bgColor = "#FFFFFF";
			public int bgColorTransparency = 0;
			public String borderColor = "#000000";
			/**
			 * In dp; MMDSeparator uses it as its line thickness.
			 */
			public int borderSize = 0;
			/**
			 * Each control owns its own Spacing objects; a padding or margin attribute replaces
			 * the object with four parsed sides.
			 */
			public Spacing padding = new Spacing();
			public Spacing margin = new Spacing();
			public String onselect = "";
			public boolean accurateSize = false;
			public int position = 0;

			/**
			 * Returns the runtime control for this kind of control; ContainerCT calls it once per
			 * child, and DynamicListCT calls it on its first child for each row it shows.
			 */
			public abstract ControlCT makeCT(Context context);
		}

		/** Padding or margin, in dp; written "left,top,right,bottom" in the configuration */
		public static class Spacing {
			/**
			 * Each side is 0 unless set.
			 */
			public int left, top, right, bottom;
		}

		public abstract static class Container extends Control {
			/**
			 * Nested control elements are appended here in document order, because Control is this
			 * list's item type.
			 */
			public List<Control> children = new ArrayList<Control>();
			public String formName = "";
			public int childrenPosition = 0;
		}

		public static class TextControl extends Control {
			public enum Alignment { LEFT, CENTER, RIGHT }
			public String text = "";
			public int lines = 0;
			/**
			 * True only for "1" or "true" in any case; any other value gives false.
			 */
			public boolean underline, bold, italic;
			/**
			 * Read with Float.parseFloat, so 12.5 is accepted; 14 when absent.
			 */
			public float size = 14;
			public String color = "#000000";
			public String font = "";
			public Alignment alignment = Alignment.LEFT;
			public ControlCT makeCT(Context context) { return new TextCT(context, this); }
		}

		public static class TextInputControl extends Control {
			public float size = 14;
			public String color = "#000000";
			public String font = "";
			public boolean bold, italic, multiline, textHidden;
			public ControlCT makeCT(Context context) { return new TextInputCT(context, this); }
		}

		public static class PictureControl extends Control {
			public enum StretchMode { MATCH_INSIDE, FILL, CENTER_INSIDE }
			public enum BorderEffect { NONE, FADING }
			public String path = "";
			public StretchMode stretchMode = StretchMode.MATCH_INSIDE;
			public BorderEffect borderEffect = BorderEffect.NONE;
			public ControlCT makeCT(Context context) { return new PictureCT(context, this); }
		}

		public static class HTMLControl extends Control {
			public String url = "";
			public String text = "";
			public ControlCT makeCT(Context context) { return new HTMLCT(context, this); }
		}

		public static class HeaderControl extends Control {
			public String headerimg = "";
			public String title = "";
			public String leftimg = "";
			public String leftclick = "";
			public String rightimg = "";
			public String rightclick = "";
			public ControlCT makeCT(Context context) { return new HeaderCT(context, this); }
		}

		public static class VideoControl extends Control {
			public String url = "";
			public ControlCT makeCT(Context context) { return new VideoCT(context, this); }
		}

		public static class SeparatorControl extends Control {
			public ControlCT makeCT(Context context) { return new SeparatorCT(context, this); }
		}

		public static class StackControl extends Container {
			public ControlCT makeCT(Context context) { return new StackCT(context, this); }
		}

		public static class HBarControl extends Container {
			public ControlCT makeCT(Context context) { return new HBarCT(context, this); }
		}

		public static class VBarControl extends Container {
			public ControlCT makeCT(Context context) { return new VBarCT(context, this); }
		}

		public static class TableControl extends Container {
			public ControlCT makeCT(Context context) { return new TableCT(context, this); }
		}

		public static class TableRowControl extends Container {
			public ControlCT makeCT(Context context) { return new TableRowCT(context, this); }
		}

		public static class TableCellControl extends Container {
			public ControlCT makeCT(Context context) { return new TableCellCT(context, this); }
		}

		public static class SlideMenuControl extends Container {
			public ControlCT makeCT(Context context) { return new SlideMenuCT(context, this); }
		}

		public static class PushNewsControl extends Container {
			public ControlCT makeCT(Context context) { return new PushNewsCT(context, this); }
		}

		public static class VScrollControl extends Container {
			/**
			 * Null when the attribute is absent, unlike the empty-string defaults of most fields.
			 */
			public String datasource;
			public ControlCT makeCT(Context context) { return new VScrollCT(context, this); }
		}

		public static class HScrollControl extends Container {
			public String datasource;
			public ControlCT makeCT(Context context) { return new HScrollCT(context, this); }
		}

		public static class GalleryControl extends Container {
			public String datasource;
			/**
			 * Any value other than "1" or "true" reads as false, so only those keep the default of
			 * true.
			 */
			public boolean showLR = true;
			public boolean autoScroll = false;
			public ControlCT makeCT(Context context) { return new GalleryCT(context, this); }
		}

		/** Main control of a free layout screen: its children are laid out top to bottom */
		public static class FreeLayoutControl extends Container {
			public ControlCT makeCT(Context context) { return new FreeLayoutCT(context, this); }
		}

		/** Main control of a dynamic list screen: its first child is the template of a row */
		public static class DynamicListControl extends Container {
			public ControlCT makeCT(Context context) { return new DynamicListCT(context, this); }
		}
	}
}
