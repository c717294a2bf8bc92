/*
 * Keeps images in memory by UUID and deduplicates them by content: each stored id also has a
 * SHA-256 hex digest of its decoded base64 content in imageHashValues. create and update check for
 * content, hash it and write both maps, and deleteById removes the id from both, so the two maps
 * stay keyed alike. Every image returned is the result of imageMapper.clone.
 */
package com.brarilix.planner.model.base.image;

import com.brarilix.planner.controllers.model.ConstraintViolation;
import com.brarilix.planner.controllers.model.image.ImageMapper;
import com.brarilix.planner.model.base.BaseId;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.mapstruct.factory.Mappers;

@Getter
@Setter
@Slf4j
public class ImageLayer extends BaseId {

    Map<UUID, Image> images = new ConcurrentHashMap<>();
    Map<UUID, String> imageHashValues = new ConcurrentHashMap<>();
    private ImageMapper imageMapper = Mappers.getMapper(ImageMapper.class);

    private static final String IMAGE_CONTENT = "image.content.missing";
    private static final String IMAGE_CONTENT_MSG = "Image content missing";

    /**
     * synchronized makes the existence check, the hash search and both puts one step with respect
     * to other create calls.
     */
    public synchronized Image create(Image image) {
        if (image.getId() != null && images.containsKey(image.getId())) {
            throw new ConstraintViolation(image.getId(), "image.exists.already", "Image exists already");
        }
        if(image.getContent()==null) {
            throw new ConstraintViolation(image.getId(), IMAGE_CONTENT, IMAGE_CONTENT_MSG);
        }
        String contentHash = calculateHash(image.getContent());
        // Identical decoded bytes match whatever precedes the comma, e.g.
        // "data:image/png;base64,AAAA" and "AAAA" hash alike; the search scans every stored entry.
        Optional<UUID> existingImage
                = imageHashValues.entrySet().stream()
                .filter(entry -> contentHash.equals(entry.getValue())).map(Map.Entry::getKey).findFirst();

        if (existingImage.isPresent()) {
            UUID imageId = existingImage.get();
            // The caller's image is then not stored, and the result carries the existing image's
            // id.
            return imageMapper.clone(images.get(imageId));
        }
        images.put(image.getId(), image);
        imageHashValues.put(image.getId(), contentHash);
        return imageMapper.clone(image);
    }

    /**
     * A null or unknown id gives an empty Optional.
     */
    public Optional<Image> findImageById(UUID id) {
        return Optional.ofNullable(id)
                .map(images::get)
                .map(imageMapper::clone);
    }

    public Collection<Image> findAllImages() {
        return images.values().stream().map(imageMapper::clone).toList();
    }

    public void deleteById(UUID id) {
        if (id != null && images.containsKey(id)) {
            images.remove(id);
            imageHashValues.remove(id);
        }
    }

    /**
     * Unlike create, no duplicate-content search runs, so an updated image may share its hash with
     * another id.
     */
    public Image update(Image image) {
        Image oldImage = images.get(image.getId());
        if (oldImage == null) {
            throw new IllegalStateException("No such Image");
        }
        if (image.getContent() == null) {
            throw new ConstraintViolation(image.getId(), IMAGE_CONTENT, IMAGE_CONTENT_MSG);
        }
        String contentHash = calculateHash(image.getContent());
        images.put(image.getId(), image);
        imageHashValues.put(image.getId(), contentHash);
        return imageMapper.clone(image);
    }

    /**
     * The decoder throws IllegalArgumentException on malformed base64, and that propagates out of
     * create and update.
     */
    private String calculateHash(String text) {
        String base64Image = removePrefix(text);

        // decode the base64 encoded string
        byte[] imageBytes = Base64.getDecoder().decode(base64Image);

        return DigestUtils.sha256Hex(imageBytes);

    }
    private String removePrefix (String text) {
        // No comma gives -1, so substring(0) keeps the whole text; "a,b" becomes "b".
        int i = text.indexOf(",");
        text = text.substring(i+1);
        return text;
    }

}
