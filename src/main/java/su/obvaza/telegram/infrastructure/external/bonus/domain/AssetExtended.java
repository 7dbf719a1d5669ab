/*
 * Extends Asset with the fields the server fills in for a stored operation: account, last state,
 * server save time, terminal and the list of transactions that make up the operation. Lombok
 * generates only the getters here. The setters are written by hand so that each one can carry its
 * Swagger property annotation.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Getter;

@Getter
@ApiModel(value = "Данные об операции")
public class AssetExtended  extends  Asset {

	/**
	 * Номер счета
	 */
	private String accountNumber;

	/**
	 * Последнее состояние операции
	 */
	
	private StateOfTransaction state;

	/**
	 * Время первичного сохранения операции на сервере
	 */
	private Date time;

	/**
	 * Идентификатор терминала, с которого была произведена операция
	 */
	private String terminalId;


	/**
	 * Список транзакций операции
	 */
	private List<AssetTransaction> assetTransactions;

	@ApiModelProperty(value = "Номер счета")
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	@ApiModelProperty(value = "Последнее состояние операции")
	public void setState(StateOfTransaction state) {
		this.state = state;
	}

	@ApiModelProperty(value = "Время первичного сохранения операции на сервере")
	public void setTime(Date time) {
		this.time = time;
	}

	@ApiModelProperty(value = "Терминал, с которого был произведен запрос на первичное проведение операции")
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Unlike the other setters, this one has no Swagger annotation. The list reference is stored
	 * exactly as it is passed in.
	 */
	public void setAssetTransactions(List<AssetTransaction> assetTransactions) {
		this.assetTransactions = assetTransactions;
	}

	@Override
	public String toString() {
		// Each of this class's fields is printed twice, once directly and once through its getter.
		// Fields inherited from Asset, such as amount and cardNumber, are not included.
		// Transactions print through AssetTransaction's inherited Object toString.
		return "AssetExtended [accountNumber=" + accountNumber + ", state=" + state + ", time=" + time + ", terminalId="
				+ terminalId + ", assetTransactions=" + assetTransactions + ", getAccountNumber()=" + getAccountNumber()
				+ ", getState()=" + getState() + ", getTime()=" + getTime() + ", getTerminalId()=" + getTerminalId()
				+ ", getAssetTransactions()=" + getAssetTransactions() + "]";
	}

}
