/*
 * Checks how Configuration reads XML and how Action splits action strings. The loaded test
 * configuration must use every state and control type, small inline documents pin the defaults and
 * the inputs that reject a whole configuration, and the action cases fix the splitting rules.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;

import com.brinetec.key8a84329e.model.Action;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends EngineTestBase {
	/**
	 * Bytes come from the platform default charset; read returns null for a configuration it
	 * rejects, which the last lines of the second test rely on.
	 */
	private static Configuration read(String xml) {
		return Configuration.read(new ByteArrayInputStream(xml.getBytes()));
	}

	/**
	 * Records the control's class and recurses into container children, so nested control types
	 * are counted too.
	 */
	private static void collect(FreeLayoutState.Control control, Set<Class<?>> types) {
		types.add(control.getClass());
		if (control instanceof FreeLayoutState.Container)
			for (FreeLayoutState.Control child : ((FreeLayoutState.Container) control).children)
				collect(child, types);
	}

	@Test
	public void theSampleHasEveryStateAndControlTypeReadWithItsState() {
		Configuration config = gs.getConfiguration();
		Set<Configuration.StateType> stateTypes = new HashSet<Configuration.StateType>();
		Set<Class<?>> controlTypes = new HashSet<Class<?>>();
		for (Configuration.State state : config.states) {
			stateTypes.add(state.type);
			if (state instanceof Configuration.ControlState) {
				Configuration.ControlState cs = (Configuration.ControlState) state;
				collect(cs.mainControl, controlTypes);
				// Each main control must point back to the state that owns it.
				assertSame(state, cs.mainControl.state);
				if (cs.slideMenu != null)
					collect(cs.slideMenu, controlTypes);
			}
		}
		assertEquals(Configuration.StateType.values().length, stateTypes.size());
		// Twenty distinct control classes, containers included; adding or removing a control type
		// in the sample changes this count.
		assertEquals(20, controlTypes.size());
		assertEquals("http://127.0.0.1:8642", config.serverList.get(0).url);
		assertEquals(1, config.version);
		assertEquals(3, ((Configuration.DisplayTextState) config.getStateFromId(null, "pages")).pages.size());
		assertNull(config.getStateFromId(null, "nowhere"));
	}

	@Test
	public void absentValuesKeepTheirDefaultsAndBadOnesRejectTheConfiguration() {
		Configuration config = read("<Configuration><FreeLayoutState id=\"s\"><FreeLayoutControl>"
				+ "<TextControl text=\"t\" padding=\"1,2,3,4\" bold=\"true\"/></FreeLayoutControl></FreeLayoutState></Configuration>");
		// Absent sections keep different defaults: init and the welcome colour stay null, while
		// the customization sound is an empty string.
		assertNull(config.init);
		assertNull(config.welcome.bgcolor);
		assertEquals("", config.customization.welcome.sound);
		assertTrue(config.serverList.isEmpty());
		FreeLayoutState state = (FreeLayoutState) config.getStateFromId(null, "s");
		assertNull(state.slideMenu);
		assertNull(state.datasource);
		FreeLayoutState.TextControl text = (FreeLayoutState.TextControl) ((FreeLayoutState.Container) state.mainControl).children.get(0);
		assertEquals("", text.onselect);
		assertEquals("", text.font);
		assertEquals("#000000", text.color);
		assertEquals(FreeLayoutState.TextControl.Alignment.LEFT, text.alignment);
		assertTrue(text.bold);
		// Padding "1,2,3,4" puts its fourth value in bottom; the margin is absent and stays 0.
		assertEquals(4, text.padding.bottom);
		assertEquals(0, text.margin.left);

		// An unknown attribute, an unknown element, a control directly under a MakeCallState and a
		// non-numeric version each make read return null instead of a partial configuration.
		assertNull(read("<Configuration><FreeLayoutState id=\"s\" colour=\"red\"/></Configuration>"));
		assertNull(read("<Configuration><Unknown/></Configuration>"));
		assertNull(read("<Configuration><MakeCallState id=\"c\" phoneNumber=\"1\"><TextControl/></MakeCallState></Configuration>"));
		assertNull(read("<Configuration version=\"x\"/>"));
	}

	@Test
	public void actionsSplitTheirTypeAndParametersKeepingURLs() {
		Action state = new Action("state:home");
		assertEquals("state", state.type());
		assertEquals("home", state.param(0));
		assertNull(state.param(1));
		// The URL's own colons stay inside param(0), and the last segment, "1", becomes param(1).
		Action url = new Action("dlfile:http://127.0.0.1:8642/files/a.txt:1");
		assertEquals("http://127.0.0.1:8642/files/a.txt", url.param(0));
		assertEquals("1", url.param(1));
		// Parameters are percent-decoded: %40 becomes "@".
		assertEquals("owner@sample.test", new Action("sendform:f:email:home:owner%40sample.test").param(3));
		assertEquals("+15550100", new Action("makecall:+15550100").param(0));
		// An empty segment between two colons gives "", not null; null comes past the last
		// parameter, as param(1) of "state:home" shows.
		assertEquals("", new Action("form:feedback::0").param(1));
		assertEquals("goback", new Action("goback").type());
		// An empty string, null, the literal "null" and an empty type are all invalid.
		assertFalse(new Action("").isValidAction());
		assertFalse(new Action(null).isValidAction());
		assertFalse(new Action("null").isValidAction());
		assertFalse(new Action(":x").isValidAction());
	}
}
