/*
 * Tests the holder of server texts. Before any texts arrive, each static field holds its own name.
 * initMap adds one numbered tag parameter per id to the given parameters. setResources assigns
 * values to known tags, skips unknown ones and leaves the other fields unchanged.
 */
package com.selrara;

import static org.junit.Assert.assertEquals;

import com.ralviren.brucha.registration.ResModel;
import com.ralviren.brucha.registration.Resources;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ResourcesTest extends AppTest {
	@Test
	public void fieldsShowTheirNamesUntilTheServerTextsFillThem() {
		assertEquals("welcome", Resources.welcome);
		assertEquals("start_healing", PlaceboSelraRaResources.start_healing);

		List<String> ids = Resources.getInstance().getIds();
		Map<String, String> params = Resources.getInstance().initMap(Collections.singletonMap("imei", "1"));
		// With the single imei entry and N ids, the map has N + 1 entries; numbering is 1-based,
		// so tag[1] is the first id and tag[N] the last.
		assertEquals(ids.size() + 1, params.size());
		assertEquals("1", params.get("imei"));
		assertEquals(ids.get(0), params.get("tag[1]"));
		assertEquals(ids.get(ids.size() - 1), params.get("tag[" + ids.size() + "]"));

		List<ResModel.ItemModel> items = new ArrayList<>();
		items.add(item("welcome", "Hello"));
		items.add(item("add_comment", "Write"));
		// An unknown tag must be skipped without error.
		items.add(item("no_such_tag", "skipped"));
		Resources.getInstance().setResources(items);
		assertEquals("Hello", Resources.welcome);
		// PlaceboSelraRaResources reads the same updated texts as Resources.
		assertEquals("Write", PlaceboSelraRaResources.add_comment);
		// A field not named in the items keeps its own name.
		assertEquals("chat", Resources.chat);
	}

	private static ResModel.ItemModel item(String tag, String value) {
		ResModel.ItemModel item = new ResModel.ItemModel();
		item.tag = tag;
		item.value = value;
		return item;
	}
}
