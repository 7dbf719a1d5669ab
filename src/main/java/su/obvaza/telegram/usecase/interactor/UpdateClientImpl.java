/*
 * Pushes a client's changed personal data to the cash server. Each non-null field is copied into a
 * bonus-service client object and its remote field name is listed, and the client is addressed by
 * its formatted phone number. Consent flags are merged into the stored options bit mask. Failed
 * HTTP replies become specific exceptions, and I/O failures become ServerNotAvailableException.
 */
package su.obvaza.telegram.usecase.interactor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

import retrofit2.Response;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.domain.valueobject.Gender;
import su.obvaza.telegram.infrastructure.converter.IPhoneNumberFormatter;
import su.obvaza.telegram.infrastructure.exception.ClientNotFoundOnServerException;
import su.obvaza.telegram.infrastructure.exception.ServerErrorException;
import su.obvaza.telegram.infrastructure.exception.ServerNotAvailableException;
import su.obvaza.telegram.infrastructure.exception.UnableToIdentifyClientException;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.port.output.ClientOutputPort;
import su.obvaza.telegram.usecase.UpdateCsClientUseCase;

@Slf4j
@Service
@RequiredArgsConstructor
public class UpdateClientImpl implements UpdateCsClientUseCase {

    private final CsService csService;
    private final ClientOutputPort clientOutputPort;
    private final IPhoneNumberFormatter formatter;

    @Override
    public void execute(ClientPersonalData data) {
        try {
            Long clientId = data.getId();
            // Stored data is used only to supply the current options bit mask for the consent
            // merge below.
            ClientPersonalData dataFromDB = clientOutputPort.getClientPersonalData(clientId);

            Client client = clientOutputPort.getClientById(clientId);
            // A missing local client is logged, and the update ends without an exception.
            if (client == null) {
                log.error("Can not update client, because client with id {} not found. ", clientId);
                return;
            }

            String phoneNumber = formatter.format(client.getPhoneNumber());

            su.obvaza.telegram.infrastructure.external.bonus.domain.Client bonusClient =
                    new su.obvaza.telegram.infrastructure.external.bonus.domain.Client();
            List<String> updatableFields = new ArrayList<>();

            if (data.getBirthDay() != null) {
                bonusClient.setBirthday(data.getBirthDay().toString());
                updatableFields.add("birthday");
            }

            if (data.getFullName() != null) {
                bonusClient.setName(data.getFullName());
                updatableFields.add("name");
            }

            // First name is set after full name, so when both are present the first name is sent
            // and "name" appears twice in the field list.
            if (data.getFirstName() != null) {
                bonusClient.setName(data.getFirstName());
                updatableFields.add("name");
            }

            if (data.getMiddleName() != null) {
                bonusClient.setPatronymic(data.getMiddleName());
                updatableFields.add("patronymic");
            }

            if (data.getLastName() != null) {
                bonusClient.setLastname(data.getLastName());
                updatableFields.add("lastname");
            }

            if (data.getEmail() != null) {
                bonusClient.setEmail(data.getEmail().address());
                updatableFields.add("email");
            }

            // Gender maps to 0 for MAN and 1 for WOMAN; any other value sends a null sex, and the
            // field is still listed.
            if (data.getGender() != null) {
                if (data.getGender() == Gender.MAN) {
                    bonusClient.setSex(0);
                } else if (data.getGender() == Gender.WOMAN) {
                    bonusClient.setSex(1);
                } else {
                    bonusClient.setSex(null);
                }
                updatableFields.add("sex");
            }

            // If any consent flag is given, the stored options are changed bit by bit, and only
            // the non-null flags change their bit.
            if (Objects.nonNull(data.getConsentToSendCashDocumentByEmail())
                    || Objects.nonNull(data.getConsentToSendCashDocumentByPhone())
                    || Objects.nonNull(data.getConsentToAlwaysPrintCashDocument())) {
                int options = dataFromDB.getOptions();
                // Bits 0, 2 and 4 hold email, phone and always-print consent. For example, stored
                // 5 (bits 0 and 2) with email false, phone null and print true gives 5 & ~1 = 4,
                // then 4 | 16 = 20.
                options = changeBit(options, 0, data.getConsentToSendCashDocumentByEmail());
                options = changeBit(options, 2, data.getConsentToSendCashDocumentByPhone());
                options = changeBit(options, 4, data.getConsentToAlwaysPrintCashDocument());
                bonusClient.setOptions(options);
                updatableFields.add("options");
            }

            if (data.getSubscriptionAdj() != null) {
                bonusClient.setSubscriptionadj(data.getSubscriptionAdj());
                updatableFields.add("subscriptionadj");
            }

            if (data.getCommunications() != null) {
                bonusClient.setCommunications(data.getCommunications());
                updatableFields.add("communications");
            }

            // Retrofit's execute() makes the HTTP call synchronously on this thread and may throw
            // IOException.
            Response<ModelMap> updateResult = csService.updateClient(bonusClient,
                    phoneNumber,
                    updatableFields).execute();
            if (!updateResult.isSuccessful()) {
                // 404 and 422 each raise a dedicated exception carrying the phone number; any
                // other failure carries the error body text.
                if (updateResult.code() == HttpStatus.NOT_FOUND.value()) {
                    throw new ClientNotFoundOnServerException(phoneNumber);
                }
                if (updateResult.code() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
                    throw new UnableToIdentifyClientException(phoneNumber);
                }
                throw new ServerErrorException(updateResult.errorBody().string());
            }
        } catch (IOException e) {
            throw new ServerNotAvailableException(e);
        }
    }

    /**
     * Returns flags with the bit at position set for true, cleared for false and unchanged for
     * null; for example, flags 4, position 0 and true give 5.
     */
    private static int changeBit(int flags, int position, Boolean setBit) {
        if (Objects.isNull(setBit)) {
            return flags;
        }
        if (setBit) {
            return flags | (1 << position);
        } else {
            return flags & ~(1 << position);
        }
    }
}
