// Stand-in for the ODA SDK's NullPowerManager: a power manager that controls nothing.
package jp.co.telvezo.oda;

public class NullPowerManager implements IPowerManager {
}
