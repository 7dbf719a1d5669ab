/*
 * Maps Client and ClientPersonalData domain objects to and from the persisted BonusesUser and
 * ClientPersonalDataDao records. Three repositories share the client id as their key: bonus users,
 * personal data and client locale. Lookups report a missing record by returning null instead of
 * throwing, and removing a client deletes that id from all three stores.
 */
package su.obvaza.telegram.infrastructure.database.port;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Card;
import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.entity.ClientPersonalDataDao;
import su.obvaza.telegram.infrastructure.database.repository.BonusesUserRepository;
import su.obvaza.telegram.infrastructure.database.repository.ClientLocaleRepository;
import su.obvaza.telegram.infrastructure.database.repository.ClientPersonalDataRepository;
import su.obvaza.telegram.port.output.ClientOutputPort;

@Service
public class ClientOutputPortImpl implements ClientOutputPort {

    private final BonusesUserRepository bonusesUserRepository;
    private final ClientPersonalDataRepository clientDataRepository;
    private final ClientLocaleRepository clientLocaleRepository;

    @Autowired
    public ClientOutputPortImpl(final BonusesUserRepository bonusesUserRepository, final ClientPersonalDataRepository clientDataRepository, final ClientLocaleRepository clientLocaleRepository) {
        this.bonusesUserRepository = bonusesUserRepository;
        this.clientDataRepository = clientDataRepository;
        this.clientLocaleRepository = clientLocaleRepository;
    }

    @Override
    public boolean save(final Client client) {
        // Returns true whenever the repository call returns, so a failure shows up only as an
        // exception thrown from save.
        final BonusesUser user = BonusesUser.fromDomain(client);
        this.bonusesUserRepository.save(user);
        return true;
    }

    /**
     * Returns null rather than an empty Optional when no bonus user has this id, so callers must
     * check the result.
     */
    @Override
    public Client getClientById(final Long id) {
        final Optional<BonusesUser> user = bonusesUserRepository.findById(id);
        Client client;
        if (user.isPresent()) {
            client = BonusesUser.toDomain(user.get());
        } else {
            client = null;
        }
        return client;
    }

    @Override
    public boolean isExistClientWithId(Long id) {
        return bonusesUserRepository.existsById(id);
    }

    @Override
    public ClientPersonalData getClientPersonalData(Long clientId) {
        final Optional<ClientPersonalDataDao> optionalClientData = clientDataRepository.findById(clientId);
        return ClientPersonalDataDao.toDomain(optionalClientData.orElse(null));
    }

    @Override
    public void saveClientPersonalData(final ClientPersonalData clientPersonalData) {
        this.clientDataRepository.save(ClientPersonalDataDao.fromDomain(clientPersonalData));
    }

    /**
     * The deletions run in this order, and an exception from one stops the later ones from
     * running.
     */
    @Override
    public void removeClientById(final Long idClient) {
        this.bonusesUserRepository.deleteById(idClient);
        this.clientDataRepository.deleteById(idClient);
        this.clientLocaleRepository.deleteById(idClient);
    }

    @Override
    public Card getCardByClientId(Long id) {
        // Yields null both when the user is absent and when getBindedCard returns null, because
        // Optional.map turns a null result into an empty Optional.
        return bonusesUserRepository.findById(id)
                .map(BonusesUser::getBindedCard)
                .orElse(null);
    }

}
