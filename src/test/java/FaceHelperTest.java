import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaceHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesTheOriginalOfEachCategoryFile() throws Exception{
		File orig = tmp.newFolder("orig", "D");
		Files.write(new File(orig, "05110002.jpg").toPath(), new byte[]{7, 8});
		File category = tmp.newFolder("cat");
		Files.write(new File(category, "05110002.jpg").toPath(), new byte[]{0});
		Files.write(new File(category, "missing.jpg").toPath(), new byte[]{0});
		File out = new File(tmp.getRoot(), "cat2");

		FaceHelper helper = new FaceHelper();
		helper.getFileList(tmp.getRoot() + "/orig");
		helper.copyOrigFile(category.getPath(), out.getPath());

		assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(new File(out, "05110002.jpg").toPath()));
		assertFalse(new File(out, "missing.jpg").exists());
	}
}
