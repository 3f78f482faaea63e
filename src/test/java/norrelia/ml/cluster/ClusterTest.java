/*
 * Tests Cluster on six 2-D points in two tight groups, three near (0,0) and three near (10,10).
 * Each test loads them from a temporary file, splits them into two sub-clusters, and checks the
 * point counts and centroids. Centroids are checked either through getters or through the text
 * lines that outputCluster writes.
 */
package norrelia.ml.cluster;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Cluster load() throws Exception{
		File data = tmp.newFile();
		Files.write(data.toPath(), Arrays.asList("0,0", "0,0.2", "0.2,0", "10,10", "10,10.2", "10.2,10"));
		Cluster cluster = new Cluster(2);
		cluster.loadCluster(data.getPath());
		return cluster;
	}

	List<String> sortedCentroids(Cluster cluster) throws Exception{
		File out = new File(tmp.getRoot(), "centroids.txt");
		cluster.outputCluster(out.getPath());
		List<String> lines = Files.readAllLines(out.toPath());
		// Sorting makes the comparison independent of the order in which outputCluster writes the
		// groups.
		lines.sort(null);
		return lines;
	}

	@Test
	public void loadsPointsAndTheirCentroid() throws Exception{
		Cluster cluster = load();
		assertEquals(6, cluster.getPoints().size());
		// The x coordinates sum to 0+0+0.2+10+10+10.2 = 30.4, and 30.4/6 gives 5.0667.
		assertEquals(5.0667, cluster.getCentroid().getVector()[0], 1e-4);
	}

	@Test
	public void splitsIntoTheTwoGroups() throws Exception{
		Cluster cluster = load();
		cluster.splitCluster(2, 0.002);
		// Each group's coordinates sum to 0.2 on each axis, so its mean is 0.2/3 = 0.0667 (or
		// 10.0667 for the far group).
		assertEquals(Arrays.asList("0.0667,0.0667", "10.0667,10.0667"), sortedCentroids(cluster));

		cluster = load();
		cluster.splitCluster(2, 0.002, 10);
		assertEquals(Arrays.asList("0.0667,0.0667", "10.0667,10.0667"), sortedCentroids(cluster));

		// one round never converges here, as no point lies on its group's mean
		cluster = load();
		cluster.splitCluster(2, 0.002, 1);
		// After a single round the test only checks that all six points remain spread over the
		// sub-clusters.
		int kept = 0;
		for(Cluster sub: cluster.getSubClusters())
			kept += sub.getPoints().size();
		assertEquals(6, kept);
	}

	@Test
	public void givenCentroidsTakeTheirNearestPoints() throws Exception{
		Cluster cluster = load();
		// One empty sub-cluster is added per given centroid before the split.
		cluster.getSubClusters().add(new Cluster(2));
		cluster.getSubClusters().add(new Cluster(2));
		ArrayList<Point> centroids = new ArrayList<Point>();
		centroids.add(new Point(2, new double[]{9, 9}));
		centroids.add(new Point(2, new double[]{1, 1}));
		cluster.splitCluster(centroids);
		// Centroid (9,9) comes first, so sub-cluster 0 takes the three points near 10, and their y
		// mean is 30.2/3 = 10.0667.
		assertEquals(3, cluster.getSubClusters().get(0).getPoints().size());
		assertEquals(10.0667, cluster.getSubClusters().get(0).getCentroid().getVector()[1], 1e-4);
	}

	@Test(timeout = 10000)
	public void tooFewDistinctPointsLeaveNoSubClusters() throws Exception{
		File data = tmp.newFile();
		Files.write(data.toPath(), Arrays.asList("1,1", "1,1", "1,1"));
		Cluster cluster = new Cluster(2);
		cluster.loadCluster(data.getPath());
		cluster.splitCluster(2, 0.002);
		// Three copies of one point cannot form two groups, so no sub-cluster is expected.
		assertEquals(0, cluster.getSubClusters().size());
	}
}
