/*
 * Writes deposit, withdrawal and transfer records, each with a reason, and reads one player's
 * history, either the recent entries or up to a given limit.
 */
package org.veldenex.coretuff.api.economy;

import java.util.List;
import java.util.UUID;

/**
 * Records and reads the economy transaction history.
 */
public interface TransactionApi {

    void logDeposit(UUID playerId, double amount, String reason);

    void logWithdraw(UUID playerId, double amount, String reason);

    void logTransfer(UUID from, UUID to, double amount, String reason);

    List<TransactionEntry> getRecentTransactions(UUID playerId);

    List<TransactionEntry> getTransactions(UUID playerId, int limit);
}
