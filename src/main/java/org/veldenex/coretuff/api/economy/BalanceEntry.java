package org.veldenex.coretuff.api.economy;

/**
 * The economy is not part of this program; only the type remains for the addon API.
 */
public interface BalanceEntry {
}
