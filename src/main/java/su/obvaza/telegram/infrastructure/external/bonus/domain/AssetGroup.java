/*
 * A group of operations read from JSON. Properties the class does not declare are ignored, so
 * extra server fields do not break deserialization.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Данные о группе операций
 */
@ApiModel(value="Данные о группе операций")
@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
public class AssetGroup {

    @ApiModelProperty(value = "Идентификатор группы операций")
    private String groupId;

    /**
     * beginDate, endDate and weight are primitives, so a missing JSON value leaves them at 0
     * rather than null.
     */
    @ApiModelProperty(value = "Время начала жизни группы операций")
    private long beginDate;

    @ApiModelProperty(value = "Время окончания жизни группы операций")
    private long endDate;

    @ApiModelProperty(value = "Очередь списания бонусов")
    private int weight;

}
