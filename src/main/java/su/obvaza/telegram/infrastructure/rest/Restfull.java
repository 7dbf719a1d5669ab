/*
 * Gathers the bot's admin endpoints for promotions and push mailings. Some endpoints send one
 * Telegram message at once through the TelegramMessageOutPort bean. Others build a Promotion and
 * queue it with QueuePushMessage, for every user or a chosen set, and return whatever the queue
 * returns. Push reports and retries go through PushReportService and the queue by task id.
 * Promotions are stored and read through PromotionPort, with images kept as SourceFile bytes plus
 * a media type. Two helpers guard uploads: a non-null file must declare an image content type, and
 * a description may hold at most 1024 characters.
 */
package su.obvaza.telegram.infrastructure.rest;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.telegram.telegrambots.meta.api.methods.ParseMode;
import org.telegram.telegrambots.meta.api.methods.botapimethods.PartialBotApiMethod;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;

import su.obvaza.licence.service.LicenceExpDateResult;
import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.domain.SourceFile;
import su.obvaza.telegram.domain.valueobject.PhoneNumber;
import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.database.entity.BonusesUser;
import su.obvaza.telegram.infrastructure.database.repository.BonusesUserRepository;
import su.obvaza.telegram.infrastructure.database.repository.OffsetBasedPageRequest;
import su.obvaza.telegram.infrastructure.exception.UserNotFoundException;
import su.obvaza.telegram.infrastructure.queue.push.PushReportService;
import su.obvaza.telegram.infrastructure.queue.push.PushTaskExecuteDetailReport;
import su.obvaza.telegram.infrastructure.queue.push.PushTaskExecuteReport;
import su.obvaza.telegram.infrastructure.queue.push.QueuePushMessage;
import su.obvaza.telegram.infrastructure.service.BonusesUserService;
import su.obvaza.telegram.infrastructure.telegram.TelegramMessageOutPort;
import su.obvaza.telegram.licence.service.LicenceVerifier;
import su.obvaza.telegram.port.output.AdvertisingPort;
import su.obvaza.telegram.port.output.PromotionPort;

@Controller
@RequestMapping("/bot")
@Slf4j
public class Restfull {

    @Autowired
    private BonusesUserRepository bonusesUserRepository;

    @Autowired
    private PromotionPort promotionPort;

    @Autowired
    private PushReportService pushReportService;

    @Autowired
    private BonusesUserService bonusesUserService;

    @Autowired
    private QueuePushMessage queuePushMessage;

    @Autowired
    private AdvertisingPort advertisingPort;

    @Autowired
    private LicenceVerifier licenceVerifier;

    /**
     * Queues a text-only broadcast to every user in the repository. The raw body serves as both
     * name and description of a non-bonus promotion that is never saved. Text over 4096 characters
     * is refused; image descriptions get the tighter 1024 limit.
     */
    @PostMapping("/pushMessage")
    @ResponseBody
    public String pushMessage(@RequestBody(required = true) String message) {
        if (message == null) {
            throw new IllegalArgumentException("Message is empty");
        } else if (message.length() > 4096) {
            throw new IllegalArgumentException("Message is too long");
        }
        return queuePushMessage
                .addPushTask(new Promotion(message, message, null, false), bonusesUserRepository.findAll());
    }

    @PostMapping("/pushMessageToUser")
    @ResponseBody
    public void pushMessageToUser(@RequestParam(name = "phoneNumber", required = true) String phoneNumber,
                                  @RequestBody(required = true) String message) {
        if (message == null) {
            throw new IllegalArgumentException("Message is empty");
        } else if (message.length() > 4096) {
            throw new IllegalArgumentException("Message is too long");
        }
        // The phone number goes through PhoneNumber.getNumbers() before the lookup. If several
        // users match, only the first one found gets the message.
        final Optional<BonusesUser> user = bonusesUserRepository
                .findByPhoneNumber(new PhoneNumber(phoneNumber).getNumbers()).stream().findFirst();

        if (user.isPresent()) {
            // The message is sent at once instead of going through the push queue, and the user's
            // id serves as the chat id.
            sendMessage(user.get().getId(), message);
        } else {
            throw new UserNotFoundException();
        }
    }

    /**
     * Builds an HTML-formatted text message, so Telegram interprets tags in the text. The out port
     * is fetched from TelegramContext on each call instead of being injected.
     */
    private void sendMessage(Long chatId, String message) {
        SendMessage sendMessage = SendMessage
                .builder()
                .chatId(String.valueOf(chatId))
                .text(message)
                .parseMode(ParseMode.HTML).build();
        TelegramMessageOutPort messageOutPort = TelegramContext.getBean(TelegramMessageOutPort.class);
        messageOutPort.sendMessage(sendMessage, 0);
    }

    /**
     * Saves a promotion with an optional image. When push is true it also queues the promotion for
     * every user and returns the queue's result; otherwise it returns OK.
     */
    @PostMapping("/downloadPromotion")
    @ResponseBody
    public String downloadPromotion(@RequestParam(name = "name", required = true) String name,
                                    @RequestParam(name = "description", required = true) String description,
                                    @RequestParam("image") final MultipartFile file,
                                    @RequestParam(name = "push", required = false, defaultValue = "false") boolean push,
                                    @RequestParam(name = "bonusPromotion", required = false, defaultValue = "false") boolean bonusPromotion)
            throws IOException {

        // Validation runs before the empty check, so even an empty image part must carry an image/
        // content type.
        validateContentImage(file);
        validateDescription(description);

        SourceFile sourceFile;
        // An empty upload stores the promotion with no image. MultipartFile.getName() is the form
        // field name, so the stored name is "image" and not the uploaded file's name.
        if (!file.isEmpty()) {
            sourceFile = new SourceFile(file.getBytes(), file.getName(), file.getContentType());
        } else {
            sourceFile = null;
        }

        final Promotion promotion = new Promotion(name, description, sourceFile, bonusPromotion);
        // The promotion is saved before anything is queued, so it stays stored even if queueing
        // then throws.
        promotionPort.savePromotion(promotion);

        if (push) {
            return queuePushMessage.addPushTask(promotion, bonusesUserRepository.findAll());
        }
        return "OK";
    }

    /**
     * Queues a one-off image promotion for every user without saving it. Unlike downloadPromotion,
     * an empty file is still wrapped as a SourceFile, with zero bytes.
     */
    @PostMapping("/pushImage")
    @ResponseBody
    public String pushImage(@RequestParam(name = "name") String name,
                            @RequestParam(name = "description") String description,
                            @RequestParam("image") final MultipartFile file) throws IOException {

        validateContentImage(file);
        validateDescription(description);

        SourceFile sourceFile;
        if (file != null) {
            sourceFile = new SourceFile(file.getBytes(), file.getName(), file.getContentType());
        } else {
            sourceFile = null;
        }
        final Promotion promotion = new Promotion(name, description, sourceFile, false);
        return queuePushMessage.addPushTask(promotion, bonusesUserRepository.findAll());
    }

    /**
     * Sends a preview straight to one user found by phone number. It goes as a photo with an HTML
     * caption when a non-empty image is attached, and as text otherwise.
     */
    @PostMapping("/pushTestMessageToUser")
    @ResponseBody
    public void pushTestMessageToUser(@RequestParam(name = "description", required = false) String description,
                                      @RequestParam(value = "image", required = false) final MultipartFile file,
                                      @RequestParam(name = "phoneNumber") String phoneNumber) throws IOException {
        final Optional<BonusesUser> user = bonusesUserRepository.findByPhoneNumber
                (new PhoneNumber(phoneNumber).getNumbers()).stream().findFirst();

        if (user.isPresent()) {
            // The description is checked only after the user is found, so an unknown number yields
            // UserNotFoundException even when the text is too long.
            validateDescription(description);
            final Long chatId = user.get().getId();
            PartialBotApiMethod method;
            // An attachment that is empty or not an image is ignored here rather than rejected,
            // and the description is sent as text alone.
            if (file != null && file.getSize() > 0 && StringUtils.startsWith(file.getContentType(), "image/")) {
                final InputStream fileStream = ByteSource.wrap(file.getBytes()).openStream();
                InputFile inputFile = new InputFile(fileStream, file.getName());
                method = SendPhoto
                        .builder()
                        .chatId(chatId)
                        .caption(description)
                        .parseMode(ParseMode.HTML)
                        .photo(inputFile).build();

            } else {
                // No parse mode is set here, so HTML tags in the text arrive literally, unlike in
                // the photo caption.
                method = SendMessage
                        .builder()
                        .chatId(chatId)
                        .text(description).build();
            }
            TelegramContext.getBean(TelegramMessageOutPort.class).sendMessage(method, 0);
        } else {
            throw new UserNotFoundException();
        }
    }

    /**
     * Queues an image promotion for the users matched to the given phone numbers, which arrive as
     * a request part. The description serves as both name and text, and the promotion is not
     * saved.
     */
    @PostMapping("/pushImageByPhoneNumbers")
    @ResponseBody
    public String pushImageByPhoneNumbers(
            @RequestParam(name = "description", required = true) String description,
            @RequestPart("image") final MultipartFile file,
            @RequestPart(name = "phoneNumbers", required = true) String[] phoneNumbers,
            @RequestParam(value = "bonusPromotion", defaultValue = "false", required = false) Boolean bonusPromotion)
            throws IOException, InterruptedException, ExecutionException {

        validateContentImage(file);
        validateDescription(description);

        final Collection<BonusesUser> users = bonusesUserService.findUsersByPhoneNumbers(phoneNumbers);

        SourceFile sourceFile;
        if (file != null) {
            sourceFile = new SourceFile(file.getBytes(), file.getName(), file.getContentType());
        } else {
            sourceFile = null;
        }
        final Promotion promotion = new Promotion(description, description, sourceFile, bonusPromotion);
        return queuePushMessage.addPushTask(promotion, users);
    }

    @GetMapping("/tasksCompletionReports")
    @ResponseBody
    public Collection<PushTaskExecuteReport> tasksCompletionReports() {
        return pushReportService.reports();
    }

    /**
     * Asks the queue to run the task with this id again; its boolean result becomes the response
     * body.
     */
    @GetMapping("/retryPushTask")
    @ResponseBody
    public Boolean retryPushTask(@RequestParam(name = "taskId") String taskId) {
        return queuePushMessage.retryPushTask(taskId);
    }

    @GetMapping("/taskCompletionReport")
    @ResponseBody
    public PushTaskExecuteReport taskCompletionReport(@RequestParam(name = "taskId") String taskId) {
        return pushReportService.report(taskId);
    }

    @GetMapping("/detailTaskCompletionReport")
    @ResponseBody
    public PushTaskExecuteDetailReport taskCompletionDetailReport(
            @RequestParam(name = "taskId") String taskId) {
        return pushReportService.detailReport(taskId);
    }

    /**
     * Queues a stored promotion, looked up by name, for every user.
     */
    @GetMapping("/pushPromotion")
    @ResponseBody
    public String pushPromotion(@RequestParam(name = "name", required = true) String name) {

        final Promotion promotion = promotionPort.getPromotionByName(name);
        // A stored image with zero bytes counts as no image, so the promotion is queued as plain
        // text instead of as an empty photo.
        if (promotion.image() == null || promotion.image().content().length == 0) {
            return queuePushMessage.addPushTask(
                    new Promotion(promotion.name(), promotion.description(), null, promotion.bonusPromotion()),
                    bonusesUserRepository.findAll());
        }
        return queuePushMessage.addPushTask(promotion, bonusesUserRepository.findAll());
    }

    @GetMapping("/pushPromotionToUser")
    @ResponseBody
    public String pushPromotionToUser(@RequestParam(name = "name", required = true) String name,
                                      @RequestParam(name = "phoneNumber", required = true) String phoneNumber){

        final Promotion promotion = promotionPort.getPromotionByName(name);
        final Optional<BonusesUser> user = bonusesUserRepository.findByPhoneNumber
                (new PhoneNumber(phoneNumber).getNumbers()).stream().findFirst();
        if (user.isPresent()){
            // Queues a copy with the same fields for this one user. Unlike pushPromotion, an empty
            // image is not stripped here.
            return queuePushMessage.addPushTask(
                    new Promotion(promotion.name(), promotion.description(), promotion.image(), promotion.bonusPromotion()),
                    user.get());
        }
        throw new UserNotFoundException();
    }


    /**
     * Serves the stored image bytes, using the stored media type as the Content-Type; 404 when the
     * promotion has no image.
     */
    @GetMapping("/uploadPromotion")
    @ResponseBody
    public ResponseEntity<?> downloadPromotion(@RequestParam(name = "name") String name) {

        Promotion promotion = promotionPort.getPromotionByName(name);
        // A promotion saved from an empty upload has no image to serve.
        if (promotion.image() == null) {
            return ResponseEntity.notFound().build();
        }
        // MediaType.valueOf parses the stored media type string, so a stored value that is not a
        // valid media type fails the request.
        return ResponseEntity.status(HttpStatus.OK)
                .contentType(MediaType.valueOf(promotion.image().mediaType()))
                .body(promotion.image().content());
    }

    @GetMapping("/getSourceImage")
    @ResponseBody
    public SourceFile getSourceImage(@RequestParam(name = "name") String name) {

        Promotion promotion = promotionPort.getPromotionByName(name);
        // Without an image the response is a SourceFile with every field null, not an empty body.
        return promotion.image() == null ? new SourceFile(null, null, null) : promotion.image();
    }

    @GetMapping("/listPromotions")
    @ResponseBody
    public Collection<Promotion> downloadPromotions(
            @RequestParam(name = "limit", required = false, defaultValue = "10") Integer limit,
            @RequestParam(name = "offset", required = false, defaultValue = "0") Integer offset,
            @RequestParam(name = "imageIsNeed", required = false, defaultValue = "false") Boolean imageIsNeed) {

        // OffsetBasedPageRequest takes offset first. With the defaults this reads the first 10
        // promotions.
        Collection<Promotion> promotions = promotionPort.getPromotions(new OffsetBasedPageRequest(offset, limit));
        // Unless imageIsNeed is true, each promotion is copied without its image, so the bytes
        // stay out of the list response. Boolean.TRUE.equals also treats null as false.
        if (Boolean.TRUE.equals(imageIsNeed)) {
            return promotions;
        }
        return promotions.stream()
                .map(promotion -> new Promotion(promotion.name(), promotion.description(), null,
                        promotion.bonusPromotion()))
                .collect(Collectors.toList());
    }

    @GetMapping("/listPromotions/count")
    @ResponseBody
    public Long getPromotionsCount() {
        return promotionPort.getPromotionsCount();
    }

    @DeleteMapping("/delete")
    @ResponseBody
    public void removePromotion(@RequestParam(name = "name", required = true) String name) {
        // The stored promotion is looked up first. Advertising tied to its name is removed before
        // the promotion itself is deleted.
        Promotion promotion = promotionPort.getPromotionByName(name);
        advertisingPort.deleteByPromotion(promotion.name());
        promotionPort.deletePromotion(promotion);
    }

    @GetMapping("bonusesUsers/count")
    @ResponseBody
    public long getBonusesUsersCount() {
        return bonusesUserRepository.count();
    }

    @GetMapping("licence/expirationDate")
    @ResponseBody
    public LicenceExpDateResult getCurrentLicenceExpirationDate() {
        return licenceVerifier.getLicenceExpirationDate();
    }

    private void validateContentImage(final MultipartFile file) {
        // A null file passes. A null content type fails, because StringUtils.startsWith returns
        // false for null.
        if (file != null && !StringUtils.startsWith(file.getContentType(), "image/")) {
            throw new IllegalArgumentException("File is not an image");
        }
    }

    private void validateDescription(String description) {
        // StringUtils.length counts null as 0, so a missing description passes. A description of
        // 1024 characters is accepted; 1025 throws.
        if (StringUtils.length(description) > 1024) {
            throw new IllegalArgumentException("Message is too long. Max length is 1024");
        }
    }

}
