/*
 * Checks ShapeMatch loading query and celebrity landmark files, aligning them, and printing for
 * each query the celebrity of the same shape. c2 is q1's shape scaled by 2 and moved by 50, and c1
 * equals q2, so each match is expected at distance 0 once aligned.
 */
import static norrelia.face.TestFaces.landmarks;
import static norrelia.face.TestFaces.line;
import static norrelia.face.TestFaces.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapeMatchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsTheCelebWithTheSameShape() throws Exception{
		File sysu = tmp.newFile(), celeb = tmp.newFile();
		// "short line" has too few values for 68 points and is expected to be skipped, leaving the
		// ids q1 and q2.
		Files.write(sysu.toPath(), Arrays.asList(line("q1", landmarks(0.8, 1, 1, 0)), "short line", line("q2", landmarks(0.4, 1, 1, 0))));
		Files.write(celeb.toPath(), Arrays.asList(line("c1", landmarks(0.4, 1, 1, 0)), line("c2", landmarks(0.8, 1, 2, 50))));
		final ShapeMatch match = new ShapeMatch();
		match.loadLandmarks(sysu.getPath(), celeb.getPath(), 68);
		assertEquals(Arrays.asList("q1", "q2"), match.sysuIDs);
		match.alignShape();
		// Alignment is expected to move c2's point 16 to (1, 0), removing its scale and offset.
		assertEquals(1, match.celebLandmarks.get(1)[32], 1e-9);
		assertEquals(0, match.celebLandmarks.get(1)[33], 1e-9);

		String printed = out(new norrelia.face.TestFaces.Body(){ public void run(){ match.searchCeleb(0); match.searchCeleb(1); }});
		assertTrue(printed, printed.contains("query:q1 match:c2 0.0"));
		assertTrue(printed, printed.contains("query:q2 match:c1 0.0"));
	}
}
