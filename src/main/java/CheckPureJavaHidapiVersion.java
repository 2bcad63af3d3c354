/*
 * Prints the version string that PureJavaHidApi reports, to standard output.
 */
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

public class CheckPureJavaHidapiVersion {

	public static void main(String[] args) {
		
		System.out.println(PureJavaHidApi.getVersion());

	}

}
