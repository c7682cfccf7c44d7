/*
 * Balance queries and money movement for players keyed by UUID. Deposit, withdraw and transfer
 * each take a reason and return an EconomyResult. Amount formatting, currency name and symbol, and
 * a top-balance list capped by a limit complete the surface.
 */
package org.veldenex.coretuff.api.economy;

import java.util.List;
import java.util.UUID;

/**
 * The economy surface exposed to addons.
 */
public interface EconomyApi {

    double getBalance(UUID playerId);

    boolean hasBalance(UUID playerId, double amount);

    EconomyResult deposit(UUID playerId, double amount, String reason);

    EconomyResult withdraw(UUID playerId, double amount, String reason);

    EconomyResult transfer(UUID from, UUID to, double amount, String reason);

    String format(double amount);

    String getCurrencyName();

    String getCurrencySymbol();

    List<BalanceEntry> getTopBalances(int limit);
}
