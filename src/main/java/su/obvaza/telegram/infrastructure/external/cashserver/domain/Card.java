/*
 * Holds a loyalty card as returned by the cash server, with plain getters and setters that Jackson
 * uses to bind each JSON property. Besides owner and validity dates, it carries the bonus figures:
 * the card sum, the last known bonus balance with the date it applies to, multiplier values and a
 * discount percent. As with Client, identity is defined by a single key, idcard, in both equals
 * and hashCode.
 */
package su.obvaza.telegram.infrastructure.external.cashserver.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Unknown JSON properties are ignored, so server-side additions do not break reading card lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Card {

    /**
     * Sole key used by equals and hashCode.
     */
    private String idcard;
    // Id группы карты
    private Integer idcardgroup;
    /**
     * Links the card to a client; CsService can fetch cards by this id.
     */
    private String idclient;
    // Номер
    private String number;
    // Начало действия
    private Date validitydatebeg;
    // Окончание действия
    private Date validitydateend;
    // Индикатор блокировки
    private Integer blocked;
    // Кол-во бонусов на счете
    private BigDecimal cardSum;
    // Сумма бонусов на бонусном счете
    private BigDecimal lastKnownBonusBalance;
    // Дата актуальности бонусного баланса на бонусном счете
    private Date lastKnownBonusBalanceDate;

    /**
     * Four multiplier values arrive as separate properties. Nothing in this class relates
     * multiplicatorcurrent to multiplicator or checks the beg and end dates, and each stays null
     * when the JSON omits it.
     */
    private BigDecimal multiplicator;

    private Date multiplicatorbeg;
    private Date multiplicatorend;
    private BigDecimal multiplicatorcurrent;
    // Скидка (%)
    private BigDecimal discountpercent;
    // Pin-code
    private String pincode;
    /**
     * Boxed Integer, so an absent count stays null instead of 0.
     */
    private Integer purchases;

    /**
     * cardstatus is kept apart from blocked; both are raw integers with no mapping to an enum
     * here.
     */
    private Integer cardstatus;

    /**
     * Accessors follow JavaBean naming, and under Jackson's default naming the JSON property name
     * comes from them (for example, getCardSum binds cardSum). Renaming one therefore renames the
     * wire field.
     */
    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getValiditydatebeg() {
        return validitydatebeg;
    }

    public void setValiditydatebeg(Date validitydatebeg) {
        this.validitydatebeg = validitydatebeg;
    }

    public Date getValiditydateend() {
        return validitydateend;
    }

    public void setValiditydateend(Date validitydateend) {
        this.validitydateend = validitydateend;
    }

    public Integer getBlocked() {
        return blocked;
    }

    public void setBlocked(Integer blocked) {
        this.blocked = blocked;
    }

    public BigDecimal getCardSum() {
        return cardSum;
    }

    public void setCardSum(BigDecimal cardSum) {
        this.cardSum = cardSum;
    }

    public BigDecimal getLastKnownBonusBalance() {
        return lastKnownBonusBalance;
    }

    public void setLastKnownBonusBalance(BigDecimal lastKnownBonusBalance) {
        this.lastKnownBonusBalance = lastKnownBonusBalance;
    }

    public Date getLastKnownBonusBalanceDate() {
        return lastKnownBonusBalanceDate;
    }

    public void setLastKnownBonusBalanceDate(Date lastKnownBonusBalanceDate) {
        this.lastKnownBonusBalanceDate = lastKnownBonusBalanceDate;
    }

    @Override
    public String toString() {
        // Builds a bracketed field list for logging, such as Card [idcard=..., ...]; null fields
        // print as null.
        final StringBuilder builder = new StringBuilder();
        builder.append("Card [idcard=");
        builder.append(idcard);
        builder.append(", idcardgroup=");
        builder.append(idcardgroup);
        builder.append(", idclient=");
        builder.append(idclient);
        builder.append(", number=");
        builder.append(number);
        builder.append(", validitydatebeg=");
        builder.append(validitydatebeg);
        builder.append(", validitydateend=");
        builder.append(validitydateend);
        builder.append(", cardSum=");
        builder.append(cardSum);
        builder.append(", blocked=");
        builder.append(blocked);
        builder.append(", lastKnownBonusBalance=");
        builder.append(lastKnownBonusBalance);
        builder.append(", lastKnownBonusBalanceDate=");
        builder.append(lastKnownBonusBalanceDate);
        builder.append(", multiplicator=");
        builder.append(multiplicator);
        builder.append(", multiplicatorbeg=");
        builder.append(multiplicatorbeg);
        builder.append(", multiplicatorend=");
        builder.append(multiplicatorend);
        builder.append(", multiplicatorcurrent=");
        builder.append(multiplicatorcurrent);
        builder.append(", discountpercent=");
        builder.append(discountpercent);
        builder.append(", pincode=");
        builder.append(pincode);
        builder.append(", purchases=");
        builder.append(purchases);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes idcard only, matching equals. For idcard "A" (String hash 65) the result is
        // 31*1+65 = 96, and a null id gives 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((idcard == null) ? 0 : idcard.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so subclasses never compare equal to Card.
        if (getClass() != obj.getClass())
            return false;
        Card other = (Card) obj;
        // Cards whose idcard is null on both sides are equal, so several cards without an id
        // collapse to one in a HashSet.
        if (idcard == null) {
            if (other.idcard != null)
                return false;
        } else if (!idcard.equals(other.idcard))
            return false;
        return true;
    }

    /**
     * The multiplier accessors come after equals but behave like the rest: a plain field read and
     * write with no validation.
     */
    public BigDecimal getMultiplicator() {
        return multiplicator;
    }

    public void setMultiplicator(BigDecimal multiplicator) {
        this.multiplicator = multiplicator;
    }

    public Date getMultiplicatorbeg() {
        return multiplicatorbeg;
    }

    public void setMultiplicatorbeg(Date multiplicatorbeg) {
        this.multiplicatorbeg = multiplicatorbeg;
    }

    public Date getMultiplicatorend() {
        return multiplicatorend;
    }

    public void setMultiplicatorend(Date multiplicatorend) {
        this.multiplicatorend = multiplicatorend;
    }

    public BigDecimal getMultiplicatorcurrent() {
        return multiplicatorcurrent;
    }

    public void setMultiplicatorcurrent(BigDecimal multiplicatorcurrent) {
        this.multiplicatorcurrent = multiplicatorcurrent;
    }

    public BigDecimal getDiscountpercent() {
        return discountpercent;
    }

    public void setDiscountpercent(BigDecimal discountpercent) {
        this.discountpercent = discountpercent;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public Integer getPurchases() {
        return purchases;
    }

    public void setPurchases(Integer purchases) {
        this.purchases = purchases;
    }

    public String getIdclient() {
        return idclient;
    }

    public void setIdclient(String idclient) {
        this.idclient = idclient;
    }

    public Integer getIdcardgroup() {
        return idcardgroup;
    }

    /**
     * Setters accept any value, including null; no range check is applied to group, status or
     * counts.
     */
    public void setIdcardgroup(Integer idcardgroup) {
        this.idcardgroup = idcardgroup;
    }

    public Integer getCardstatus() {
        return cardstatus;
    }

    public void setCardstatus(Integer cardstatus) {
        this.cardstatus = cardstatus;
    }
}
