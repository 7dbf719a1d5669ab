/*
 * Resolves the stored bonus users for a mailing, optionally narrowed by gender. When a gender is
 * given, each user's digit-array phone is joined into a string. The phones are sent in batches,
 * along with the gender, to the cash server's phone-number filter endpoint. The phones it returns
 * are then matched back to stored users in parallel chunks on a thread pool. Phones with no stored
 * user become unsaved placeholder users that hold only the digits, and without a gender the input
 * users are returned unchanged.
 */
package su.obvaza.telegram.infrastructure.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.repository.BonusesUserRepository;
import su.obvaza.telegram.infrastructure.external.cashserver.CsService;
import su.obvaza.telegram.infrastructure.rest.dto.MapObjectDto;
import su.obvaza.telegram.infrastructure.rest.dto.filter.FilteredRequest;
import su.obvaza.telegram.infrastructure.rest.dto.filter.LongFilter;
import su.obvaza.telegram.infrastructure.rest.dto.filter.StringFilter;

@Service
@Slf4j
public class BonusesUserService {

    private final BonusesUserRepository bonusesUserRepository;

    private final CsService csService;

    /**
     * Chunk size per parallel task; it must be positive, because the loop in
     * findUsersByPhoneNumbers advances by exactly this amount.
     */
    @Value("${PhoneNumberParser.Step:10000}")
    private Integer phoneNumberParserStep;

    /**
     * Size of the fixed pool that findUsersByPhoneNumbers creates anew on each call.
     */
    @Value("${PhoneNumberParser.Threads:10}")
    private Integer phoneNumberParserThreads;

    /**
     * Number of phones sent to the cash server in one filter request.
     */
    @Value("${phonenumber.validate.batch.size:1000}")
    private Integer batchSize;

    /**
     * Splits the input into chunks of phoneNumberParserStep; 25000 numbers with step 10000 give
     * tasks over [0,10000), [10000,20000) and [20000,25000). Results are joined in submission
     * order, so output order follows input order, minus dropped numbers.
     */
    public Collection<BonusesUser> findUsersByPhoneNumbers(String[] phoneNumbers) throws ExecutionException, InterruptedException {
        Collection<BonusesUser> users = new ArrayList<>();
        Collection<Future<Collection<BonusesUser>>> subProcessFutures = new ArrayList<>();
        // A new pool per call; it is shut down in the finally block below.
        ExecutorService executorService = Executors.newFixedThreadPool(phoneNumberParserThreads);
        for (int i = 0; i < phoneNumbers.length; i+= phoneNumberParserStep) {
            int start = i;
            // Clamps the last chunk to the array end, so a short tail still gets its own task.
            int end = Math.min(i + phoneNumberParserStep, phoneNumbers.length);
            subProcessFutures.add(executorService.submit(() -> {
                Collection<BonusesUser> pieceUsers = new ArrayList<>();
                for (String phoneNumber : (String[]) ArrayUtils.subarray(phoneNumbers, start, end)) {
                    int[] numbers = new PhoneNumber(phoneNumber).getNumbers();
                    // Numbers that parse to an empty digit array are dropped entirely, with
                    // neither a user nor a placeholder.
                    if (numbers.length != 0) {
                        Collection<BonusesUser> targetUsers = bonusesUserRepository.findByPhoneNumber(numbers);
                        // Duplicates are only logged; the first user the repository returns is
                        // kept.
                        if (targetUsers.size() > 1){
                            log.warn("Two or more users have phone number " + Arrays.toString(numbers) + " (count = " + targetUsers.size() + ")");
                        }
                        Optional<BonusesUser> user = targetUsers.stream().findFirst();
                        if (user.isPresent()) {
                            pieceUsers.add(user.get());
                        } else {
                            // Placeholder that carries only the phone digits, so unknown numbers
                            // are kept in the result; it is not saved here.
                            BonusesUser fakeUser = new BonusesUser();
                            fakeUser.setPhoneNumber(numbers);
                            pieceUsers.add(fakeUser);
                        }
                    }
                }
                return pieceUsers;
            }));
        }
        try {
            for (Future<Collection<BonusesUser>> future : subProcessFutures) {
                // get() blocks on each task in order; if a task threw, the ExecutionException
                // propagates and the results already collected are discarded.
                users.addAll(future.get());
            }
        } finally {
            // shutdown() stops new submissions but does not interrupt tasks already queued or
            // running.
            executorService.shutdown();
        }
        return users;
    }

    public Iterable<BonusesUser> findAll() {
        return bonusesUserRepository.findAll();
    }

    /**
     * With a null gender the input is returned as is; otherwise the result holds users for the
     * phones the cash server matched to that gender, plus placeholders.
     */
    public Iterable<BonusesUser> getBonusesUsers(Integer gender, Iterable<BonusesUser> bonusesUsers) throws ExecutionException, InterruptedException {
        return gender != null
                ? findUsersByPhoneNumbers(getTargetPhonesByFilters(gender, getValidatedPhoneNumbers(bonusesUsers)))
                : bonusesUsers;
    }

    private String[] getTargetPhonesByFilters(Integer gender, List<String> phoneNumbers) {
        // With 2500 phones and a batch size of 1000, three requests of 1000, 1000 and 500 are
        // sent, and their phone lists are concatenated.
        return ListUtils.partition(phoneNumbers, batchSize).stream()
                .map(partition -> loadClients(getGenderFilteredRequest(partition, gender)))
                .flatMap(Collection::stream)
                .toArray(String[]::new);
    }

    /**
     * Serializes the filter to JSON and calls the cash server synchronously, asking for the
     * "phonenumber" field. An unsuccessful response, a null body or an IOException (which is
     * logged) yields an empty list, so that batch contributes no phones.
     */
    private List<String> loadClients(FilteredRequest filteredRequest) {
        try {
            RequestBody body = RequestBody.create(new ObjectMapper().writeValueAsString(filteredRequest), MediaType.parse("application/json"));
            Response<List<MapObjectDto>> response = csService.getFieldMapByFilter(body, "phonenumber").execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body().stream().map(MapObjectDto::getValue).filter(Objects::nonNull).toList();
            }
        } catch (IOException e) {
            log.error("Ошибка обработки запроса клиентов", e);
        }
        return new ArrayList<>();
    }

    @NotNull
    private static List<String> getValidatedPhoneNumbers(Iterable<BonusesUser> bonusesUsers) {
        // Joins the digits of each phone, e.g. {7,9,1,2} becomes "7912"; users whose phone is null
        // are skipped.
        return StreamSupport.stream(bonusesUsers.spliterator(), false)
                .map(BonusesUser::getPhoneNumber)
                .filter(Objects::nonNull)
                .map(phone -> Arrays.stream(phone).mapToObj(String::valueOf).collect(Collectors.joining()))
                .toList();
    }

    @NotNull
    private static FilteredRequest getGenderFilteredRequest(List<String> phoneNumbers, Integer gender) {
        FilteredRequest request = new FilteredRequest();
        // The gender is passed as both bounds of the range, so only that exact value matches.
        request.putFilterItem("sex", new LongFilter(gender.longValue(), gender.longValue(), false));
        request.putFilterItem("phonenumber", new StringFilter(phoneNumbers, false, true));
        return request;
    }

    public BonusesUserService(BonusesUserRepository bonusesUserRepository, CsService csService) {
        this.bonusesUserRepository = bonusesUserRepository;
        this.csService = csService;
    }
}
