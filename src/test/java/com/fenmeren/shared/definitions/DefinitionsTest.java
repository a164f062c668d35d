/*
 * Tests for the definitions model that Global.loadXML builds from XML, given either as an Android
 * resource or as a stream. The tests cover device filtering, resolving category and tag references
 * across scopes, and inherit, rewrite, destroy and reset directives. They also cover {* ... *}
 * token substitution, fallbacks for bad booleans, integers and enums, indexed tag arrays with
 * language lookup, access-code substitution and date/time formatting. The default locale is set to
 * English before each test and restored after, because localized texts are chosen from it. Most
 * tests build their XML through load, which wraps a body in a <global> root.
 */
package com.fenmeren.shared.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenmeren.shared.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsTest {
    /**
     * Holds the JVM default locale from before the test, so restore can put it back even when a
     * test switches to Italian.
     */
    private Locale saved;

    @Before
    public void english() {
        saved = Locale.getDefault();
        // With English as the default, texts with no lang or with lang='en' are chosen over
        // Italian ones.
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    private static Global parse(String xml) throws Exception {
        // The string is encoded as UTF-8 before being handed to the stream overload of loadXML.
        return Global.loadXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Global load(String body) throws Exception {
        // The declaration and comment come before the root, so every test also checks that the
        // parser skips them.
        return parse("<?xml version='1.0'?><!-- c --><global>" + body + "</global>");
    }

    private static List<String> uids(List<? extends AbsNode> nodes) {
        List<String> ret = new ArrayList<>();
        // Null entries are kept as null, which is how the uncategorised group appears in
        // commandCategories lists.
        for (AbsNode n : nodes) ret.add(n == null ? null : n.uid());
        return ret;
    }

    @Test
    public void shippedResourceLoadsAndIsFiltered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Global global = Global.loadXML(context, R.xml.definitions);
        // Filtering by the shipped available_devices array leaves only the gsm_remote device.
        global.filterAvailableDevices(context.getResources().getStringArray(R.array.available_devices));
        assertEquals(Arrays.asList("gsm_remote"), uids(global.devices()));
        Device device = global.devices().get(0);
        assertEquals("GSM remote control", device.toString());
        assertEquals(4, device.codeLength());
        assertTrue(device.needPrefix());
        assertEquals(Arrays.asList("CAT_SETTINGS", "CAT_RELAYS", null), uids(device.commandCategories()));
        Command relay = device.commands("CAT_RELAYS").get(0);
        // The access code is filled in, while the {0} and {1} parameter placeholders stay in
        // place.
        assertEquals("1234REL{0}={1}", relay.applyAccessCode("1234"));
        Tag relays = ((ParameterPicker) relay.parameters().get(0)).tag();
        // Position 1 of the relay tag is labelled "Relay 2" and carries the value "2".
        assertEquals("Relay 2", relays.label().toString(1));
        assertEquals("2", relays.value().toString(1));
    }

    @Test
    public void streamLoadsAndUnknownNamesAreRefused() throws Exception {
        // Under the English default, the text attribute "A" is chosen over the Italian text
        // element.
        assertEquals("A", load("<device uid='a' text='A'><!-- c --><text lang='it'>I</text></device>")
                .devices().get("a").toString());
        String[] refused = {
            "<device uid='a'><foo/></device>",                          // unknown tag
            "<device uid='a' bogus='1'/>",                              // unknown node attribute
            "<device uid='a' fromUid='x'/>",                            // fromUid off a special tag
            "<device uid='a'><text foo='x'>t</text></device>",          // unknown data attribute
            "<device uid='a'><text><b/></text></device>",               // element inside data
            "<device uid='a'>loose</device>",                           // text inside a node
            "<device uid='a'><tag uid='t' count='2' minIndex='1'/></device>",
            "<device uid='a'><tag uid='t'><label index='x'>l</label></tag></device>",
            "<device uid='a'><inherit-tag/></device>",
            "<device uid='a'><inherit-tag fromUid='none'/></device>",
            "<tag uid='g'/><device uid='a'><destroy-tag fromUid='g'/></device>", // only own lists
        };
        // Each body must make loading throw XmlPullParserException. fail reports the body that
        // loaded without error.
        for (String body : refused) {
            try {
                load(body);
                fail(body);
            } catch (XmlPullParserException expected) {
            }
        }
        try {
            // The <global> root itself takes no attributes.
            parse("<global uid='g'/>");
            fail("root attribute");
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void filterKeepsListedDevicesInLineOrderAndRenames() throws Exception {
        String body = "<device uid='a' text='A'/><device uid='b' text='B'/>"
                + "<device uid='c' text='C'><text lang='en'>C en</text></device>";
        Global global = load(body);
        // "c|Gamma" keeps c and renames it. The empty entry and the unknown "zz" are skipped, and
        // "b|x|y", with two bars, does not keep b. The kept devices follow the order of this
        // array, not the document.
        global.filterAvailableDevices(new String[] {"c|Gamma", "", "a", "zz", "b|x|y"});
        assertEquals(Arrays.asList("c", "a"), uids(global.devices()));
        assertEquals("Gamma", global.devices().get("c").toString());
        assertEquals("A", global.devices().get("a").toString());
        Global all = load(body);
        // An empty array keeps every device in document order.
        all.filterAvailableDevices(new String[0]);
        assertEquals(Arrays.asList("a", "b", "c"), uids(all.devices()));
    }

    @Test
    public void categoryAndTagReferencesResolveAnywhere() throws Exception {
        // Category L is declared after the commands that use it and tag T after the device, yet
        // both resolve. Command E names a category that does not exist.
        Device d = load("<category uid='G' text='Global cat'/>"
                + "<device uid='d'>"
                + "<command commandString='A' categoryUid='L'/>"
                + "<command commandString='B' categoryUid='G'/>"
                + "<command commandString='C'/>"
                + "<command commandString='D' categoryUid='L'>"
                + "<picker-parameter tagUid='T'/>"
                + "<picker-parameter tagUid='T'><tag uid='I' count='1' text='Inline'/></picker-parameter>"
                + "</command>"
                + "<command commandString='E' categoryUid='NONE'/>"
                + "<category uid='L' text='Local'/>"
                + "</device>"
                + "<tag uid='T' count='2' text='Global tag'/>").devices().get(0);
        List<Command> cmds = d.commands();
        assertEquals("Local", cmds.get(0).category().toString());
        assertEquals("Global cat", cmds.get(1).category().toString());
        assertNull(cmds.get(2).category());
        // Categories are listed in first-use order: L from A, G from B, then null from C.
        assertEquals(Arrays.asList("L", "G", null), uids(d.commandCategories()));
        // Commands A and D both name L, so both appear under it.
        assertEquals(Arrays.asList(cmds.get(0), cmds.get(3)), d.commands(d.commandCategories().get(0)));
        // the "no category" cell lists every command it was grouped from (slip S3)
        assertEquals(Arrays.asList(cmds.get(2), cmds.get(4)), d.commands((Category) null));
        List<Parameter> pickers = cmds.get(3).parameters();
        assertEquals("T", ((ParameterPicker) pickers.get(0)).tag().uid());
        assertEquals("Global tag", pickers.get(0).text().toString());
        // A picker's inline tag is used instead of its tagUid reference, and the picker's text
        // comes from its tag.
        assertEquals("I", ((ParameterPicker) pickers.get(1)).tag().uid());
        assertEquals("Inline", pickers.get(1).text().toString());
    }

    @Test
    public void inheritRewriteDestroyAndReset() throws Exception {
        // The device inherits the global command, rewrites and destroys its own lists, and copies
        // a global tag under a new uid.
        Global global = load("<command uid='base' commandString='BASE'><text>Base</text><hint>H</hint>"
                + "<text-parameter mode='numeric'/></command>"
                + "<tag uid='gt' count='1'/>"
                + "<device uid='d'>"
                + "<inherit-command fromUid='base' commandString='X'><reset-hint/></inherit-command>"
                + "<tag uid='t' count='2' text='T'/>"
                + "<category uid='c1'/><category uid='c2'/>"
                + "<rewrite-tag fromUid='t' count='5'><text>T2</text></rewrite-tag>"
                + "<destroy-category fromUid='c1'/>"
                + "<inherit-tag fromUid='gt' uid='gt2'/>"
                + "</device>");
        Device d = global.devices().get(0);
        Command copy = d.commands().get(0);
        assertEquals(1, d.commands().size());
        assertEquals("X", copy.commandString());
        assertEquals("Base", copy.text().toString());
        assertEquals("", copy.hint().toString());
        assertEquals(ParameterText.Mode.numeric, ((ParameterText) copy.parameters().get(0)).mode());
        // The inherited parameter belongs to the copy, not to the base command.
        assertSame(copy, copy.parameters().get(0).parent());
        Command base = global.commands().get(0);
        assertEquals("BASE", base.commandString());
        assertEquals("H", base.hint().toString());
        assertEquals(Arrays.asList("t", "gt2"), uids(d.tags()));
        // rewrite-tag changes tag t in place, raising its count from 2 to 5 and its text from T to
        // T2, and keeps its position ahead of gt2.
        assertEquals(5, d.tags().get(0).count());
        assertEquals("T2", d.tags().get(0).toString());
        assertEquals(1, d.tags().get(1).count());
        assertEquals(Arrays.asList("c2"), uids(d.categories()));
    }

    @Test
    public void tokensResolveOrStayVerbatim() throws Exception {
        // The device's own codeLength attribute is a token and resolves to 8 from device e, which
        // is declared later.
        Device d = load("<device uid='d' text='Dev' codeLength='{* [device::e].codeLength *}'>"
                + "<favorite uid='F' commandString='{code}{* uid *}/{* [device].text *}/{* device.uid *}/{* [device::e].codeLength *}"
                + "/{* missing *}/{* [device::zz].uid *}/{* [nosuch].uid *}/{* uid'>"
                + "<text>Fav of {* [device].uid *}</text><hint>{* isNull *}</hint></favorite>"
                + "</device><device uid='e' codeLength='8'/>").devices().get(0);
        Favorite f = d.favorites().get(0);
        // Tokens that resolve are replaced: uid gives F, [device].text gives Dev, device.uid gives
        // d and [device::e].codeLength gives 8. An unknown name, an unknown device, an unknown
        // scope and an unterminated "{* uid" stay verbatim.
        assertEquals("{code}F/Dev/d/8/{* missing *}/{* [device::zz].uid *}/{* [nosuch].uid *}/{* uid",
                f.commandString());
        assertEquals("Fav of d", f.text().toString());
        // The isNull token in the hint becomes the text "false".
        assertEquals("false", f.hint().toString());
        assertEquals(8, d.codeLength());
    }

    @Test
    public void boolIntAndEnumFallbacks() throws Exception {
        // These four spellings count as true in any letter case, and the next line's four as
        // false.
        for (String s : new String[] {"true", "ON", "Yes", "1"}) assertTrue(s, Abs.parseBool(s, false));
        for (String s : new String[] {"FALSE", "off", "no", "0"}) assertFalse(s, Abs.parseBool(s, true));
        // Anything else, including "2", the empty string and null, returns the default given.
        for (String s : new String[] {"maybe", "2", "", null}) {
            assertTrue(Abs.parseBool(s, true));
            assertFalse(Abs.parseBool(s, false));
        }
        assertEquals(Integer.valueOf(-12), Abs.parseInt("-12", 3));
        // Only whole integers parse, so "4.5" falls back to the default 3 just as "x" does.
        for (String s : new String[] {"x", "4.5", "", null}) assertEquals(Integer.valueOf(3), Abs.parseInt(s, 3));
        Device d = load("<device uid='d' needPrefix='yes' codeLength='abc'>"
                + "<command commandString='C'><text-parameter mode='Numeric' maxLength='9'/></command>"
                + "</device>").devices().get(0);
        assertTrue(d.needPrefix());
        // codeLength 'abc' does not parse, so the device uses 6.
        assertEquals(6, d.codeLength());
        ParameterText p = (ParameterText) d.commands().get(0).parameters().get(0);
        assertEquals(ParameterText.Mode.generic, p.mode());
        assertEquals(9, p.maxLength());
    }

    @Test
    public void tagArraysUseRealIndexAndLookupOrder() throws Exception {
        Device d = load("<device uid='d'>"
                + "<tag uid='n' count='3'><label>Item %d</label><value index='1'>B</value><value>v%d</value></tag>"
                + "<tag uid='r' minIndex='1' maxIndex='4'><label>Zone %d</label><label lang='it'>Zona %d</label>"
                + "<label index='2'>Second</label><label lang='it' index='3'>Terza</label>"
                + "<value>{* [tag].uid *}%d</value></tag>"
                + "<tag uid='none'/>"
                + "</device>").devices().get(0);
        Tag n = d.tags().get(0), r = d.tags().get(1);
        assertEquals(3, n.count());
        // "%d" in a label or value is filled with the index, so position 0 of n reads "Item 0".
        assertEquals("Item 0", n.label().toString(0));
        // The value with index='1' overrides the %d pattern at that index only.
        assertEquals("B", n.value().toString(1));
        assertEquals("v2", n.value().toString(2));
        assertEquals(2, n.indexOf("v2"));
        assertEquals(-1, n.indexOf("v9"));
        // minIndex 1 to maxIndex 4 gives a count of 4. Position i stands for real index 1 + i.
        assertEquals(4, r.count());
        assertEquals("Zone 1", r.label().toString(0));
        // Position 1 is real index 2, so the index='2' label "Second" applies there.
        assertEquals("Second", r.label().toString(1));
        assertEquals("Zone 3", r.label().toString(2));
        // Position 3 is real index 4, and [tag].uid resolves to r, giving "r4".
        assertEquals("r4", r.value().toString(3));
        // A tag with no count or index range has no entries.
        assertEquals(0, d.tags().get(2).count());
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("Zona 1", r.label().toString(0));
        // In Italian, the Italian label without an index is chosen over the index='2' label that
        // has no language. Where both language and index match, as at position 2, "Terza" wins.
        assertEquals("Zona 2", r.label().toString(1));
        assertEquals("Terza", r.label().toString(2));
    }

    @Test
    public void accessCodeReplacesEveryPlaceholder() throws Exception {
        Favorite f = load("<device uid='d'><favorite commandString='{code}A{code}B'/></device>")
                .devices().get(0).favorites().get(0);
        assertEquals("12A12B", f.applyAccessCode("12"));
        // With a null access code, the command string comes back with its placeholders untouched.
        assertEquals("{code}A{code}B", f.applyAccessCode(null));
    }

    @Test
    public void datetimeModesAndFormatsWithSundayFirstDayOfWeek() throws Exception {
        List<Parameter> ps = load("<command commandString='C'>"
                + "<datetime-parameter mode='date' format='yyMMdd u uu'/>"
                + "<datetime-parameter mode='time' format='HHmm'/>"
                + "<datetime-parameter mode='bogus' format='yyyy-MM-dd HH:mm'/>"
                + "<datetime-parameter/>"
                + "</command>").commands().get(0).parameters();
        ParameterDatetime date = (ParameterDatetime) ps.get(0), time = (ParameterDatetime) ps.get(1);
        ParameterDatetime both = (ParameterDatetime) ps.get(2), none = (ParameterDatetime) ps.get(3);
        // 3 March 2024 is a Sunday and 9 March 2024 a Saturday.
        Calendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 3, 9, 5);
        Calendar saturday = new GregorianCalendar(2024, Calendar.MARCH, 9, 23, 59);
        assertTrue(date.mode().hasDate() && !date.mode().hasTime());
        // The u field numbers weekdays from Sunday as 1 to Saturday as 7, and uu pads it to two
        // digits.
        assertEquals("240303 1 01", date.format(sunday));
        assertEquals("240309 7 07", date.format(saturday));
        assertTrue(!time.mode().hasDate() && time.mode().hasTime());
        assertEquals("2359", time.format(saturday));
        // An unknown mode falls back to datetime.
        assertEquals(ParameterDatetime.Mode.datetime, both.mode());
        assertEquals("2024-03-03 09:05", both.format(sunday));
        // Without a format, format returns null.
        assertNull(none.format(sunday));
    }
}
