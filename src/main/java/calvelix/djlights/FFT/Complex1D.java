package calvelix.djlights.FFT;

/**
 * A structure to deal with complex numbers
 */
public class Complex1D {
	/**
	 * Both arrays start null; nothing here allocates them or matches their lengths.
	 */
	public double x[];
	public double y[];
}
