/*
 * Checks the path comparator: only the leading number of the file name counts, so underscores in
 * folder names are ignored, "shot_1" compares equal to 100_a, and equal numbers tie.
 */
package com.sysabex.sdk.tools;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AttachmentHelperTest {

	@Test
	public void pathsAreOrderedByTheNumberBeforeTheFirstUnderscoreOfTheFileName() {
		List<String> paths = Arrays.asList("/d/1500_b.jpg", "/d_9/900_a_2.jpg", "/1_d/1200_c.jpg");
		Collections.sort(paths, AttachmentHelper.getPathComparator());
		assertEquals(Arrays.asList("/d_9/900_a_2.jpg", "/1_d/1200_c.jpg", "/d/1500_b.jpg"), paths);

		Comparator<String> order = AttachmentHelper.getPathComparator();
		assertEquals(0, order.compare("/d/shot_1.jpg", "/d/100_a.jpg"));
		assertEquals(0, order.compare("/d/100_a.jpg", "/d/100_b.jpg"));
	}
}
