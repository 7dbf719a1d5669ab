package su.obvaza.telegram.infrastructure.database.entity;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.Email;
import su.obvaza.telegram.domain.valueobject.Gender;

@Getter
@Setter
@Document
public class ClientPersonalDataDao {

    @Id
    private Long id;
    private String fullName;
    private String firstName;
    private String lastName;
    private String middleName;
    private LocalDate birthDay;
    private Gender gender;
    private Integer childCount;
    private String address;
    private Email email;
    private Integer options;
    private Integer subscriptionAdj;
    private Integer communications;

    @Transient
    public static ClientPersonalDataDao fromDomain(ClientPersonalData domainModel) {
        ClientPersonalDataDao daoModel = new ClientPersonalDataDao();
        daoModel.setAddress(domainModel.getAddress());
        daoModel.setBirthDay(domainModel.getBirthDay());
        daoModel.setChildCount(domainModel.getChildCount());
        daoModel.setEmail(domainModel.getEmail());
        daoModel.setFullName(domainModel.getFullName());
        daoModel.setFirstName(domainModel.getFirstName());
        daoModel.setLastName(domainModel.getLastName());
        daoModel.setMiddleName(domainModel.getMiddleName());
        daoModel.setGender(domainModel.getGender());
        daoModel.setId(domainModel.getId());
        daoModel.setOptions(domainModel.getOptions());
        daoModel.setSubscriptionAdj(domainModel.getSubscriptionAdj());
        daoModel.setCommunications(domainModel.getCommunications());
        return daoModel;
    }

    @Transient
    public static ClientPersonalData toDomain(ClientPersonalDataDao daoModel) {
        ClientPersonalData.ClientPersonalDataBuilder domainModel = ClientPersonalData.builder();
        // A null document, such as one that was not found, maps to null instead of a domain object
        // with empty fields.
        if (daoModel != null) {
            domainModel
                .address(daoModel.getAddress())
                .birthDay(daoModel.getBirthDay())
                .childCount(daoModel.getChildCount())
                .email(daoModel.getEmail())
                .gender(daoModel.getGender())
                .id(daoModel.getId())
                .firstName(daoModel.getFirstName())
                .lastName(daoModel.getLastName())
                .middleName(daoModel.getMiddleName())
                .subscriptionAdj(daoModel.getSubscriptionAdj())
                .communications(daoModel.getCommunications());

            // When options is null, the five flags are left at the builder's defaults.
            if (Objects.nonNull(daoModel.getOptions())) {
                // Bit 0 holds email consent, bit 1 email confirmation, bit 2 phone consent, bit 3
                // phone confirmation and bit 4 always-print consent. For example, options 10 is
                // binary 1010, so emailConfirm and phoneConfirm are true and the other three are
                // false. Bits above 4 are ignored.
                BigInteger bi = BigInteger.valueOf(daoModel.getOptions());
                domainModel.consentToSendCashDocumentByEmail(bi.testBit(0))
                        .emailConfirm(bi.testBit(1))
                        .consentToSendCashDocumentByPhone(bi.testBit(2))
                        .phoneConfirm(bi.testBit(3))
                        .consentToAlwaysPrintCashDocument(bi.testBit(4));
            }
            return domainModel.build();
        } else {
            return null;
        }
    }

}
