/*
 * Gender codes MALE 0 and FEMALE 1, which are compared against mail gender values.
 */
package su.obvaza.telegram.infrastructure.rest.dto.enums;

import lombok.Getter;

@Getter
public enum GenderDto {
    MALE(0),
    FEMALE(1);

    private final Integer value;

    GenderDto(Integer value) {
        this.value = value;
    }
}
