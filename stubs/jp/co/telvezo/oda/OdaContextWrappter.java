// Stand-in for the ODA SDK's OdaContextWrappter: picks the context to use from the candidates.
package jp.co.telvezo.oda;

public class OdaContextWrappter {

	private OdaContextWrappter() {
	}

	/**
	 * Returns the first context, in array order, that is not null and available, or null when
	 * there is none.
	 */
	public static IOdaContext findFirstAvailable(IOdaContext[] contexts) {
		if (contexts == null) {
			return null;
		}
		for (IOdaContext context : contexts) {
			if (context != null && context.isAvailable()) {
				return context;
			}
		}
		return null;
	}
}
