/*
 * A single transaction inside an operation, kept in AssetExtended's list. It is a plain bean with
 * hand-written accessors, and each setter is annotated for Swagger documentation.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * There is no toString, equals or hashCode here. Lists of these compare by identity and print in
 * Object's default class-and-hash form.
 */
public class AssetTransaction {

	/**
	 * Поле состояния транзакции
	 */

	private StateOfTransaction state;

	/**
	 * Идентификатор терминала, с которого была произведена операция
	 */

	private String terminalId;

	/**
	 * Время проведения транзакции на сервере
	 */

	private Date time;

	/**
	 * Причина проведения транзакции
	 */

	private String transactionReason;

	public String getTerminalId() {
		return terminalId;
	}

	@ApiModelProperty(value = "Терминал, с которого был произведен запрос на первичное проведение операции")
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public StateOfTransaction getState() {
		return state;
	}

	@ApiModelProperty(value = "Последнее состояние операции")
	public void setState(StateOfTransaction state) {
		this.state = state;
	}

	/**
	 * Returns the stored Date itself, so a caller that mutates it also changes this transaction's
	 * time.
	 */
	public Date getTime() {
		return time;
	}

	@ApiModelProperty(value = "Время проведения транзакции на сервере")
	public void setTime(Date time) {
		this.time = time;
	}

	public String getTransactionReason() {
		return transactionReason;
	}

	@ApiModelProperty(value = "Причина проведения транзакции")
	public void setTransactionReason(String transactionReason) {
		this.transactionReason = transactionReason;
	}
}
