// Stand-in for the ODA SDK's IPowerManager: the session's power control. The app only hands it
// around and calls none of its members, so it declares none.
package jp.co.telvezo.oda;

public interface IPowerManager {
}
