/*
 * Checks that FashionDB.RerganizeData copies an image from a sub folder of the input into an
 * output folder named by the file name without its last underscore part, adding .jpg to the name
 * and keeping the bytes.
 */
package com.mitabex.cv.test;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FashionDBTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesEachImageIntoItsIdFolder() throws Exception{
		File in = tmp.newFolder("in");
		new File(in, "sub").mkdir();
		Files.write(new File(in, "sub/a_b_3.png").toPath(), new byte[]{1, 2, 3});
		File out = new File(tmp.getRoot(), "out");
		new FashionDB().RerganizeData(in.getPath(), out.getPath());
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "a_b/a_b_3.png.jpg").toPath()));
	}
}
