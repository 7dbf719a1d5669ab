/*
 * Card data returned by a card lookup, extended with the linked account's active, inactive and
 * soon-expiring balances. balanceExpiring is a list of ExpiringBonus entries.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Информация о карте
 */
@ApiModel(value = "Информация о карте")
@Getter
@Setter
public class CardExtended extends Card {


    /**
     * Текущий баланс привязанного счета
     */
    @ApiModelProperty(value = "Текущий баланс привязанного счета")
    private Long balance;

    /**
     * Неактивированный баланс привязанного счета
     */
    @ApiModelProperty(value = "Неактивированный баланс привязанного счета")
    private Long balanceInactive;

    /**
     * Бонусы, которые сгорят в ближайшее время
     */
    @ApiModelProperty(value = "Сгорающие в ближайшее время бонусы")
    private List<ExpiringBonus> balanceExpiring;

    @Override
    public String toString() {
        // Only balance and balanceInactive appear, each printed twice: directly and through its
        // getter. The number, status and balanceExpiring fields are never shown.
        return "CardExtended [balance=" + balance + ", balanceInactive=" + balanceInactive + ", getBalance()="
                + getBalance() + ", getBalanceInactive()=" + getBalanceInactive() + "]";
    }

}
