/*
 * Makes a PNG thumbnail for an image upload after the original is stored, and stores it through
 * the same storage service as a child of the original under the thumbnail flag. Non-image uploads
 * and formats ImageIO cannot read are skipped without error, while read, scale, encode and storage
 * errors propagate to the caller.
 */
package com.el.coordinator.boot.fsm.config.child;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;
import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDateTime;

import javax.imageio.ImageIO;

import org.springframework.core.io.ByteArrayResource;

/**
 * 图片缩略图处理器：为图片生成长边不超过 200 像素的 PNG 缩略图，作为子文件存储
 *
 * @param <T> 扩展参数类型
 */
public class ThumbnailImageProcessor<T> implements ChildProcessor<T> {

    /**
     * 缩略图的子文件标识
     */
    public static final String CHILD_FLAG = "thumbnail";

    private static final int MAX_SIDE = 200;

    @Override
    public void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObjDTO,
                        FileStorageService<T> fileStorageService) throws Exception {
        // The file type is set by the handler from the mime type, so the handler must have run
        // before this.
        if (uploadFileParam.getFileType() != FileTypeEnum.IMAGE) {
            return;
        }
        BufferedImage image;
        // The upload is read again here after storage has read it, so its resource must be able to
        // supply a fresh stream.
        try (InputStream inputStream = uploadFileParam.getUploadFile().getInputStream()) {
            image = ImageIO.read(inputStream);
        }
        // No ImageIO reader for this format: no thumbnail.
        if (image == null) {
            return;
        }
        byte[] bytes = toPng(scale(image));

        // The original's main name is kept, e.g. cat.jpg gives thumbnail_cat.png; a blank original
        // name gives thumbnail_image.png.
        String fileName = "thumbnail_" + StrUtil.blankToDefault(FileUtil.mainName(uploadFileParam.getOriginalName()), "image") + ".png";
        UploadFileParam<T> childParam = new UploadFileParam<>();
        // Overridden because a plain ByteArrayResource has no filename of its own.
        childParam.setUploadFile(new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        childParam.setOriginalName(fileName);
        childParam.setSuffix("png");
        childParam.setMimeType("image/png");
        childParam.setFileType(FileTypeEnum.IMAGE);
        childParam.setFileSize((long) bytes.length);
        childParam.setUploadTime(LocalDateTime.now());

        // A parent code plus a child flag mark this upload as a child; local storage turns them
        // into the code parentCode_thumbnail.
        FileUploadDTO<T> uploadDTO = new FileUploadDTO<>();
        uploadDTO.setFileParam(childParam);
        uploadDTO.setParentFileCode(fileObjDTO.getFileCode());
        uploadDTO.setChildFlag(CHILD_FLAG);
        fileStorageService.upload(uploadDTO);
    }

    /**
     * 按比例缩小到长边不超过 MAX_SIDE，不放大
     */
    private BufferedImage scale(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The ratio is capped at 1 so small images are never enlarged: 800x400 gives 200/800 =
        // 0.25 and a 200x100 thumbnail, while 150x90 stays 150x90.
        double ratio = Math.min(1.0, (double) MAX_SIDE / Math.max(width, height));
        // Rounding can reach 0 for very thin images, e.g. 1000x1 scales its height to 0.2, which
        // rounds to 0, so each side is kept at least 1 pixel.
        int newWidth = Math.max(1, (int) Math.round(width * ratio));
        int newHeight = Math.max(1, (int) Math.round(height * ratio));

        BufferedImage thumbnail = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(image, 0, 0, newWidth, newHeight, null);
        } finally {
            graphics.dispose();
        }
        return thumbnail;
    }

    private byte[] toPng(BufferedImage image) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ImageIO.write(image, "png", outputStream);
        return outputStream.toByteArray();
    }
}
