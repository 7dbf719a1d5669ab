/*
 * Holds one client record as read from or sent to the cash server, bound by Jackson, with
 * accessors generated by Lombok's @Data. The hand-written equals, hashCode and toString replace
 * the ones @Data would generate. Identity rests on idclient alone: two records with the same id
 * but different details count as one in sets and maps.
 */
package su.obvaza.telegram.infrastructure.external.bonus.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wordnik.swagger.annotations.ApiModel;

import java.util.Date;

import lombok.Data;

/**
 * Extra JSON properties are skipped instead of failing deserialization, so new server fields do
 * not break reading a client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel("Информация о клиенте")
@Data
public class Client {

    private String idclient;
    private String name;
    // Фамилия
    private String lastname;
    // Отчество
    private String patronymic;
    private String text;
    // Пол
    private Integer sex;
    // Дата рождения
    private String birthday;
    // Специальная дата 1
    private Date specialdate1;
    // Специальная дата 2
    private Date specialdate2;
    // Специальная дата 3
    private Date specialdate3;
    // Наименование специальной даты 1
    private String specialdate1name;
    // Наименование специальной даты 2
    private String specialdate2name;
    // Наименование специальной даты 3
    private String specialdate3name;
    // Индекс
    private String zipcode;
    // Адрес
    private String address;
    // E-Mail
    private String email;
    // Web страница
    private String webpage;
    // Телефон
    private String phonenumber;
    // ИНН
    private String inn;
    // Документ
    private String document;
    // ОКПО
    private String okpo;
    // ОКПД
    private String okpd;
    // Род деятельности
    private String occupation;
    // Количество детей
    private    Integer childrencount;
    // Расширенные параметры
    private String extendedoptions;
    // Кодовое слово
    private String codeword;
    // Id пользователя системы
    private String userid;
    private Integer options;
    private Integer subscriptionadj;
    private Integer communications;

    /**
     * Explicit public no-arg constructor that Jackson uses to create the object before it fills
     * the fields.
     */
    public Client() {
    }

    /**
     * Hashes idclient only, which keeps it consistent with equals; a null id gives 31*1+0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((idclient == null) ? 0 : idclient.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance is never equal to a plain Client.
        if (getClass() != obj.getClass())
            return false;
        Client other = (Client) obj;
        // Two clients whose idclient is null on both sides are treated as equal.
        if (idclient == null) {
            if (other.idclient != null)
                return false;
        } else if (!idclient.equals(other.idclient))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, name, sex, birthday, address, e-mail, phone, children count and user
        // id; the other fields never reach log output.
        final StringBuilder builder = new StringBuilder();
        builder.append("Client [idclient=");
        builder.append(idclient);
        builder.append(", name=");
        builder.append(name);
        builder.append(", sex=");
        builder.append(sex);
        builder.append(", birthday=");
        builder.append(birthday);
        builder.append(", address=");
        builder.append(address);
        builder.append(", email=");
        builder.append(email);
        builder.append(", phonenumber=");
        builder.append(phonenumber);
        builder.append(", childrencount=");
        builder.append(childrencount);
        builder.append(", userid=");
        builder.append(userid);
        builder.append("]");
        return builder.toString();
    }

}
