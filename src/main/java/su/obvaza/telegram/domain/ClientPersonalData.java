/*
 * Holds a client's personal data, consent flags and communication bits, and converts between this
 * object and the bonus-system Client. fromClient decodes the Client's options bitmask into five
 * Boolean flags, and getOptions packs them back in the same bit order. update merges a partial
 * copy into a new instance, keeping current values wherever the update carries nothing.
 * updateSubscription changes one bit of communications on this instance.
 */
package su.obvaza.telegram.domain;

import static java.util.Optional.ofNullable;
import static org.apache.commons.lang.StringUtils.defaultIfEmpty;

import com.google.common.base.Objects;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.BooleanUtils;

import su.obvaza.telegram.domain.exception.IncorrectEmailAddress;
import su.obvaza.telegram.domain.exception.TryUpdateSomebodyElsesData;
import su.obvaza.telegram.domain.valueobject.Email;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.infrastructure.external.bonus.domain.Client;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientPersonalData {

	private Long id;
	@Deprecated
	private String fullName;
	private String firstName;
	private String middleName;
	private String lastName;
	private LocalDate birthDay;
	private Gender gender;
	private Integer childCount;
	private String address;
	private Email email;
	private Boolean consentToSendCashDocumentByEmail;
	private Boolean consentToSendCashDocumentByPhone;
	private Boolean consentToAlwaysPrintCashDocument;
	private Boolean emailConfirm;
	private Boolean phoneConfirm;
	/**
	 * Set to 1 or 0 by updateSubscription to match the last subscribe flag.
	 */
	private Integer subscriptionAdj;
	/**
	 * Bitmask in which bit TG_BIT is set or cleared by updateSubscription; other bits are carried
	 * through unchanged.
	 */
	private Integer communications;

	/**
	 * Bit position, not mask: the mask is 1 << 1 = 2.
	 */
	private final static short TG_BIT = 1;

	/**
	 * Packs the five flags into bits 0 to 4 (values 1, 2, 4, 8, 16), the same order fromClient
	 * reads them; null counts as false. Example: email consent and phone confirmation true give 1
	 * | 8 = 9.
	 */
	public int getOptions() {
		int options = 0;
		options |= Boolean.TRUE.equals(getConsentToSendCashDocumentByEmail()) ? 1 : 0;
		options |= Boolean.TRUE.equals(getEmailConfirm()) ? 1 << 1 : 0;
		options |= Boolean.TRUE.equals(getConsentToSendCashDocumentByPhone()) ? 1 << 2 : 0;
		options |= Boolean.TRUE.equals(getPhoneConfirm()) ? 1 << 3 : 0;
		options |= Boolean.TRUE.equals(getConsentToAlwaysPrintCashDocument()) ? 1 << 4 : 0;
		return options;
	}

	/**
	 * Returns a new instance, leaving this one and updateData unchanged. Ids must match, and two
	 * null ids also match.
	 */
	public ClientPersonalData update(final ClientPersonalData updateData) {
		if (!Objects.equal(this.id, updateData.getId())) {
			throw new TryUpdateSomebodyElsesData();
		}

		final var updateClientPersonalData = ClientPersonalData.builder();
		updateClientPersonalData.id(this.id);
		// defaultIfEmpty keeps the old value for null or "", so update cannot clear a text field
		// to empty.
		updateClientPersonalData.fullName(defaultIfEmpty(updateData.getFullName(), this.fullName));
		updateClientPersonalData.firstName(defaultIfEmpty(updateData.getFirstName(), this.firstName));
		updateClientPersonalData.lastName(defaultIfEmpty(updateData.getLastName(), this.lastName));
		updateClientPersonalData.middleName(defaultIfEmpty(updateData.getMiddleName(), this.middleName));
		updateClientPersonalData.address(defaultIfEmpty(updateData.getAddress(), this.address));
		// For non-text fields only null means "keep the current value".
		updateClientPersonalData.childCount(ofNullable(updateData.getChildCount()).orElse(this.childCount));
		updateClientPersonalData.birthDay(ofNullable(updateData.getBirthDay()).orElse(this.birthDay));
		updateClientPersonalData.gender(ofNullable(updateData.getGender()).orElse(this.gender));
		updateClientPersonalData.email(ofNullable(updateData.getEmail()).orElse(this.email));

		// Flags never come out null: a null update keeps the current value, and a null current
		// value becomes false.
		updateClientPersonalData.consentToSendCashDocumentByEmail(
				getFirstNonNullBooleanValue(updateData.getConsentToSendCashDocumentByEmail(), this.consentToSendCashDocumentByEmail));
		updateClientPersonalData.consentToSendCashDocumentByPhone(
				getFirstNonNullBooleanValue(updateData.getConsentToSendCashDocumentByPhone(), this.consentToSendCashDocumentByPhone));
		updateClientPersonalData.consentToAlwaysPrintCashDocument(
				getFirstNonNullBooleanValue(updateData.getConsentToAlwaysPrintCashDocument(), this.consentToAlwaysPrintCashDocument));
		updateClientPersonalData.emailConfirm(
				getFirstNonNullBooleanValue(updateData.getEmailConfirm(), this.emailConfirm));
		updateClientPersonalData.phoneConfirm(
				getFirstNonNullBooleanValue(updateData.getPhoneConfirm(), this.phoneConfirm));
		updateClientPersonalData.subscriptionAdj(ofNullable(updateData.getSubscriptionAdj())
				.orElse(this.subscriptionAdj));
		updateClientPersonalData.communications(ofNullable(updateData.getCommunications())
				.orElse(this.communications));

		return updateClientPersonalData.build();
	}

	/**
	 * Mutates this instance and returns it for chaining. Example: communications 5 with subscribe
	 * gives 5 | 2 = 7, and unsubscribing from 7 gives 5.
	 */
	public ClientPersonalData updateSubscription(boolean subscribeFlag) {
		// Starts from an empty mask so the bit operations below do not unbox null.
		if (this.communications == null) {
			this.communications = 0;
		}

		if (subscribeFlag) {
			this.communications |= 1 << TG_BIT;
		} else {
			this.communications &= ~(1 << TG_BIT);
		}

		this.subscriptionAdj = BooleanUtils.toInteger(subscribeFlag);

		return this;
	}

	/**
	 * id is left null. fullName and firstName both take the Client's name.
	 */
	public static ClientPersonalData fromClient(final Client bonusClient) {

		// LocalDate.parse expects ISO yyyy-MM-dd and throws on any other text; a missing birthday
		// stays null.
		final var birthday = ofNullable(bonusClient.getBirthday())
				.map(LocalDate::parse)
				.orElse(null);
		final var gender = Gender.getValueByInt(bonusClient.getSex());

		// An address rejected by Email becomes null instead of failing the whole conversion.
		Email email;
		try {
			email = new Email(bonusClient.getEmail());
		} catch (final IncorrectEmailAddress e) {
			email = null;
		}

		// A null options value makes all five flags false rather than null.
		final var sendCashDocumentByEmail = bonusClient.getOptions() != null &&
				(bonusClient.getOptions() & 1) > 0;
		final var emailConfirm = bonusClient.getOptions() != null &&
				(bonusClient.getOptions() & 2) > 0;
		final var sendCashDocumentByPhone = bonusClient.getOptions() != null &&
				(bonusClient.getOptions() & 4) > 0;
		final var phoneConfirm = bonusClient.getOptions() != null &&
				(bonusClient.getOptions() & 8) > 0;
		final var alwaysPrintCashDocument = bonusClient.getOptions() != null &&
				(bonusClient.getOptions() & 16) > 0;

		return ClientPersonalData.builder()
				.fullName(bonusClient.getName())
				.firstName(bonusClient.getName())
				.lastName(bonusClient.getLastname())
				.middleName(bonusClient.getPatronymic())
				.email(email)
				.birthDay(birthday)
				.address(bonusClient.getAddress())
				.gender(gender)
				.childCount(bonusClient.getChildrencount())
				.consentToSendCashDocumentByEmail(sendCashDocumentByEmail)
				.emailConfirm(emailConfirm)
				.consentToSendCashDocumentByPhone(sendCashDocumentByPhone)
				.phoneConfirm(phoneConfirm)
				.consentToAlwaysPrintCashDocument(alwaysPrintCashDocument)
				.subscriptionAdj(bonusClient.getSubscriptionadj())
				.communications(bonusClient.getCommunications())
				.build();
	}

	/**
	 * Example: (null, null) gives false, (null, true) gives true, and (false, true) gives false.
	 */
	private boolean getFirstNonNullBooleanValue(final Boolean updateValue, final Boolean originValue) {
		final var originBoolValue = BooleanUtils.toBooleanDefaultIfNull(originValue, false);
		return BooleanUtils.toBooleanDefaultIfNull(updateValue, originBoolValue);
	}
}
