/*
 * A mutable description of one bonus operation. It serves as the base class of AssetExtended.
 * Lombok generates a getter and setter for each field. The Swagger annotations only document the
 * fields and add no behaviour.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(value="Данные об операции")
public class Asset {

    @ApiModelProperty(value = "Уникальный идентификатор операции")
    private String sessionId;

    @ApiModelProperty(value = "Номер карты")
    private String cardNumber;

    /**
     * The amount is in kopecks, so 150 rubles is stored as 15000. Because it is a boxed Long, it
     * can be null when the value is absent.
     */
    @ApiModelProperty(value = "Сумма в копейках")
    private Long amount;

    @ApiModelProperty(value = "Тип операции")
    private TypeOfAsset type;

    @ApiModelProperty(value = "Время первичного проведения операции на терминале")
    private Date timeFromCash;

    @ApiModelProperty(value = "Время, с которого сумма операции начнет учитываться при подсчете общего баланса счета.")
    private Date timeBeginAccept;

    @ApiModelProperty(value = "Время, с которого сумма операции перестанет учитываться при подсчете общего баланса счета.")
    private Date timeEndAccept;

    @ApiModelProperty(value = "Идентификатор, по которому устанавливались временные ограничения действия бонусов")
    private String acceptId;

    /**
     * A boxed Integer, so the weight may be null rather than 0 when it is not set.
     */
    @ApiModelProperty(value = "Число, указывающее порядок применения начислений данной транзакции - операции с большим числом будут иметь приоритет при операциях списывания")
    private Integer acceptWeight;
}
