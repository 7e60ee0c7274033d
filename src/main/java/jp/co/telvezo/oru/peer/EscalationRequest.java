package jp.co.telvezo.oru.peer;

/**
 * An escalation request as the engine hands it to Escalation.onStartRequested. The app does not
 * look inside it: the text is handed on unchanged to the escalation session
 * (NativeRemoteTask.reportEscalationDisabled) and written to the log.
 *
 * Text format: one line of plain text, the operator's note for the escalation target, e.g.
 * "Customer needs the network team". It must hold at least one non-blank character and no control
 * character (no CR, LF, tab or NUL), because it travels back as a single protocol line. Anything
 * else is a malformed request.
 */
public final class EscalationRequest {

	private final String mRequest;

	private EscalationRequest(String request) {
		mRequest = request;
	}

	/**
	 * @throws IllegalArgumentException when the request is null, blank or holds a control character.
	 */
	public static EscalationRequest Parse(String request) {
		if (request == null || request.trim().length() == 0) {
			throw new IllegalArgumentException("escalation request must be not empty.");
		}
		for (int i = 0; i < request.length(); i++) {
			if (Character.isISOControl(request.charAt(i))) {
				throw new IllegalArgumentException("escalation request must be one line without control characters.");
			}
		}
		return new EscalationRequest(request);
	}

	/**
	 * Gives the request text back exactly as it was parsed.
	 */
	@Override
	public String toString() {
		return mRequest;
	}
}
