package obladex.planner;

/**
 * Small vector helpers for arcs: picking the two in-plane coordinates and the depth of a plane
 * (0 = G17 XY, 1 = G18 ZX, 2 = G19 YZ), so that G2 is clockwise looking down the depth axis.
 */
public class VecMath
{
	/** Axis indices per plane: first and second in-plane coordinate, then the depth axis. */
	public static final int[][] PLANE_AXES = { { 0, 1, 2 }, { 2, 0, 1 }, { 1, 2, 0 } };

	public static void getXY(int plane, double[] xy, double[] position)
	{
		getXY_Z(plane, xy, position);
	}

	/** Writes the plane's two coordinates of position into xy and returns its depth. */
	public static double getXY_Z(int plane, double[] xy, double[] position)
	{
		int[] axes = PLANE_AXES[plane];
		xy[0] = position[axes[0]];
		xy[1] = position[axes[1]];
		return position[axes[2]];
	}

	/** Writes xy and depth z into the plane's axes of position; the other axes are left as they are. */
	public static void setXY_Z(int plane, double[] position, double[] xy, double z)
	{
		int[] axes = PLANE_AXES[plane];
		position[axes[0]] = xy[0];
		position[axes[1]] = xy[1];
		position[axes[2]] = z;
	}

	public static void sub(double[] result, double[] a, double[] b)
	{
		for (int i = 0; i < result.length; i++)
			result[i] = a[i] - b[i];
	}

	/** Euclidean length. */
	public static double length(double[] v)
	{
		double sum = 0;
		for (double x : v)
			sum += x * x;
		return Math.sqrt(sum);
	}
}
