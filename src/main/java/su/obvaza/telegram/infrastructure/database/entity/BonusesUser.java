package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.util.StringUtils;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class BonusesUser {

    @Id
    Long id;
    String firstName;
    String lastName;
    String middleName;
    String clientId;
    /**
     * Holds the phone as a digit array, in the same form PhoneNumber.getNumbers() returns and the
     * PhoneNumber constructor accepts.
     */
    int[] phoneNumber;
    String birthday;
    Integer sex;
    Integer childrenCount;
    String address;
    String email;
    boolean isBinded;
    Card card;
    boolean isVerified;
    String locale;
    boolean isFormFilled;

    public boolean isBinded() {
        return isBinded;
    }

    public Card getBindedCard() {
        return card;
    }

    public void setBindedCard(Card bindedCard) {
        this.card = bindedCard;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public boolean isFormFilled() {
        return isFormFilled;
    }

    @Transient
    public static BonusesUser fromDomain(final Client client){
        BonusesUser bonusesUser = new BonusesUser();
        bonusesUser.setId(client.getId());
        if (client.getPhoneNumber() != null) {
            // The phone is copied only when present; a Client without a phone is stored with a
            // null array.
            bonusesUser.setPhoneNumber(client.getPhoneNumber().getNumbers());
        } else {
            bonusesUser.setPhoneNumber(null);
        }
        bonusesUser.setBindedCard(client.getCard());
        return bonusesUser;
    }

    @Transient
    public static Client toDomain(final BonusesUser bonusesUser) {
        Card card;

        // StringUtils.isEmpty returns true for null, so a missing card stays null. Any other card
        // object is passed through as the same instance.
        if(StringUtils.isEmpty(bonusesUser.getBindedCard())){
              card = null;
        }
        else{
            card = bonusesUser.getBindedCard();
        }

        PhoneNumber phoneNumber;
        // Mirrors fromDomain: a null digit array maps back to a null PhoneNumber, not an empty
        // one.
        if (bonusesUser.getPhoneNumber() != null) {
            phoneNumber = new PhoneNumber(bonusesUser.getPhoneNumber());
        } else {
            phoneNumber = null;
        }
        return new Client(bonusesUser.getId(), phoneNumber, card);
    }

}
