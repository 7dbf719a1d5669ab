package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Информация о карте и привязанном к ней счете.
 */
@Setter
@Getter
@ApiModel(value = "Информация о карте")
public class Card {

    /**
     * Номер карты
     */
    @ApiModelProperty(value = "Номер карты")
    private String number;

    /**
     * Номер счета, к которому привязана данная карта
     */
    @ApiModelProperty(value = "Номер счета, к которому привязана данная карта")
    private String accountNumber;

    /**
     * Текущий статус карты
     */
    @ApiModelProperty(value = "Текущий статус карты")
    private CardStatus status;

    /**
     * Дополнительный статус карты
     */
    @ApiModelProperty(value = "Дополнительный статус карты")
    private String additionalStatus;

}
