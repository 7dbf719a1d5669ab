/*
 * Persists Promotion objects as PromotionDao records keyed by name, while each image is stored
 * separately in GridFS and linked through the ObjectId held in refToImage. Every read goes through
 * convertToDomainModel, which loads the image bytes back from GridFS by that id. Saving under an
 * existing name first deletes the old record and its image, then stores the new image and a record
 * pointing to it. deletePromotion removes both parts.
 */
package su.obvaza.telegram.infrastructure.database.port;

import com.google.common.io.ByteSource;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Promotion;
import su.obvaza.telegram.domain.SourceFile;
import su.obvaza.telegram.infrastructure.database.entity.PromotionDao;
import su.obvaza.telegram.infrastructure.database.repository.PromotionRepository;
import su.obvaza.telegram.infrastructure.exception.PromotionParseException;
import su.obvaza.telegram.infrastructure.exception.SaveImageException;
import su.obvaza.telegram.port.output.PromotionPort;

@Service
public class PromotionPortImpl implements PromotionPort {

    @Autowired
    private PromotionRepository promotionRepository;

    @Autowired
    private GridFsTemplate gridFsTemplate;

    /**
     * Returns the first page of at most limit promotions. PageRequest.of rejects a limit below 1
     * with IllegalArgumentException. The HashSet loses the repository order and merges promotions
     * that Promotion.equals treats as equal.
     */
    @Override
    public Collection<Promotion> getPromotions(int limit) {
        Collection<Promotion> promotions = new HashSet<>();
        Collection<PromotionDao> daoPromotions = promotionRepository.findAll(PageRequest.of(0, limit)).getContent();
        // Перегоняю все в модель узнаваемую ядром приложения
        for (PromotionDao promoDao : daoPromotions) {
            Promotion promotion = convertToDomainModel(promoDao);
            promotions.add(promotion);
        }

        return promotions;
    }

    @Override
    public Collection<Promotion> getActualPromotions(Collection<String> namesPromotions, boolean bonusPromotions) {
        Collection<Promotion> promotions = new HashSet<>();
        // When bonusPromotions is false, the names are used directly as record ids, and names with
        // no record are simply absent from the result. The bonus-only query belongs to the
        // repository.
        Iterable<PromotionDao> daoPromotions = bonusPromotions ? promotionRepository.findAllBonusPromotionsByName(namesPromotions) : promotionRepository.findAllById(namesPromotions);
        // Перегоняю все в модель узнаваемую ядром приложения
        for (PromotionDao promoDao : daoPromotions) {
            Promotion promotion = convertToDomainModel(promoDao);
            promotions.add(promotion);
        }

        return promotions;
    }

	@Override
	public void savePromotion(Promotion promotion) {
        // Если такая акция есть в бд, то удалям её
        Optional<PromotionDao> optionalPromotionDao = promotionRepository.findById(promotion.name());
        // Deleting first also removes the old GridFS image. Otherwise the replaced record's image
        // would stay stored with nothing pointing to it.
        if (optionalPromotionDao.isPresent()) {
            deletePromotion(promotion);
        }
        // A promotion without an image is saved with a null image id. convertToDomainModel then
        // finds no file and returns a null image.
        final ObjectId imageId = saveImage(promotion.image());
        promotionRepository.save(convertToDaoModel(promotion, imageId));
	}

    @Override
    public Promotion getPromotionByName(String namePromotion) {
        Optional<PromotionDao> optionalPromotionDao = promotionRepository.findById(namePromotion);
        if (optionalPromotionDao.isPresent()) {
            final PromotionDao promotionDao = optionalPromotionDao.get();
            return convertToDomainModel(promotionDao);
        } else {
            // Unlike the collection lookups, a missing name is reported by throwing an exception.
            throw new IllegalArgumentException("Акции с наименованием " + namePromotion + " не существет");
        }
    }

    /**
     * Does nothing if no record has this name. Otherwise it removes the GridFS file whose _id
     * matches the stored reference, then the record itself.
     */
    @Override
    public void deletePromotion(final Promotion promotion) {
        final Optional<PromotionDao> optionalDao = promotionRepository.findById(promotion.name());
        if (optionalDao.isPresent()) {
            final PromotionDao promotionDao = optionalDao.get();
            gridFsTemplate.delete(new Query().addCriteria(Criteria.where("_id").is(promotionDao.getRefToImage())));
            promotionRepository.delete(promotionDao);
        }
    }

    /**
     * Reads the whole image into memory for every promotion converted, so listing methods load
     * every image on the page. An IOException while reading is rethrown as an unchecked
     * PromotionParseException.
     */
    private Promotion convertToDomainModel(final PromotionDao promoDao) {
        final String name = promoDao.getName();
        final String description = promoDao.getDescription();
        final Query query = new Query().addCriteria(Criteria.where("_id").is(promoDao.getRefToImage()));
        final GridFSFile image = gridFsTemplate.find(query).first();
        if (image == null) {
            return new Promotion(name, description, null, promoDao.getBonusPromotion());
        }
        byte[] file;
        try (InputStream content = gridFsTemplate.getResource(image).getContent()) {
            file = IOUtils.toByteArray(content);
        } catch (IOException e) {
            throw new PromotionParseException(e);
        }
        return new Promotion(name,
                description,
                new SourceFile(file, image.getFilename(), image.getMetadata().getString("_contentType")),
                promoDao.getBonusPromotion());
    }

    private PromotionDao convertToDaoModel(final Promotion promotion, final ObjectId imageId) {
        return new PromotionDao(promotion.name(), promotion.description(), imageId, promotion.bonusPromotion());
    }

    /**
     * Returns null for a null image, so the record is saved without an image reference. An
     * IOException from opening the byte stream is wrapped in SaveImageException. No extra metadata
     * is stored beyond what the store call records.
     */
    private ObjectId saveImage(final SourceFile image) {
        ObjectId fileId = null;
        try {
            if (image != null) {
                final InputStream content = ByteSource.wrap(image.content()).openStream();
                final String fileName = image.fileName();
                final String mediaType = image.mediaType();
                fileId = gridFsTemplate.store(content, fileName, mediaType, null);
            }
            return fileId;
        } catch (IOException e) {
            throw new SaveImageException(e);
        }
    }

    /**
     * Unlike the limit-based overload, this one uses an ArrayList, so it keeps the page's order
     * and any duplicates.
     */
    @Override
    public Collection<Promotion> getPromotions(Pageable page) {
        Collection<Promotion> promotions = new ArrayList<>();
        Collection<PromotionDao> daoPromotions = promotionRepository.findAll(page).getContent();
        // Перегоняю все в модель узнаваемую ядром приложения
        for (PromotionDao promoDao : daoPromotions) {
            Promotion promotion = convertToDomainModel(promoDao);
            promotions.add(promotion);
        }

        return promotions;
    }

    @Override
    public Long getPromotionsCount() {
        return promotionRepository.count();
    }

}
