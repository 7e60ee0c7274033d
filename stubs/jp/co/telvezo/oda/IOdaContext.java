// Stand-in for the ODA SDK's IOdaContext: a way of reaching the screen and input that may or may
// not be usable on this device, and that opens sessions on it.
package jp.co.telvezo.oda;

public interface IOdaContext {
	IOdaSession create();
	boolean isAvailable();
}
