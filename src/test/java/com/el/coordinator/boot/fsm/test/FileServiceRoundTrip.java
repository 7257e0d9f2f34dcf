/*
 * Runs one upload, download, lookup, query and delete sequence against the injected FileService.
 * Each storage-specific subclass inherits it, so the same steps run against whichever storage that
 * subclass configures. The file code returned by the first upload drives every later step: plain
 * download, thumbnail download, lookup, batch query and delete. The final checks confirm that
 * nothing of either uploaded file can still be found.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;
import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.child.ThumbnailImageProcessor;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;

/**
 * The FileService round trip, run once for each storage.
 */
abstract class FileServiceRoundTrip extends SpringTestBase {

    @Autowired
    protected FileService<Object> fileService;

    /**
     * A plain ByteArrayResource has no file name, so getFilename is overridden to supply one; the
     * service later reports this name back as originalName.
     */
    static UploadFileParam<Object> upload(String name, byte[] bytes) {
        UploadFileParam<Object> param = new UploadFileParam<>();
        param.setUploadFile(new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return param;
    }

    @Test
    void uploadDownloadGetQueryDelete() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 400x100 keeps a 4:1 ratio, so the 200x50 thumbnail expected below is half the size in
        // each dimension.
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", out);
        byte[] image = out.toByteArray();
        FileObjRespVO<Object> uploaded = fileService.upload(upload("photo.png", image)).getData();
        assertThat(uploaded.getFileType()).isEqualTo(FileTypeEnum.IMAGE);
        String code = uploaded.getFileCode();

        out.reset();
        fileService.download(code, null, out);
        assertThat(out.toByteArray()).isEqualTo(image);
        out.reset();
        // A null flag returned the original bytes; passing ThumbnailImageProcessor.CHILD_FLAG
        // returns the child image instead.
        fileService.download(code, ThumbnailImageProcessor.CHILD_FLAG, out);
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertThat(thumbnail.getWidth()).isEqualTo(200);
        assertThat(thumbnail.getHeight()).isEqualTo(50);

        FileObjRespVO<Object> got = fileService.getByFileCode(code).getData();
        assertThat(got.getOriginalName()).isEqualTo("photo.png");
        assertThat(got.getFileSize()).isEqualTo(image.length);
        assertThat(got.getMimeType()).isEqualTo("image/png");
        String other = fileService.upload(upload("notes.txt", "hello".getBytes())).getData().getFileCode();
        // The unknown code "nope" is dropped, and the remaining files come back in the order the
        // codes were requested.
        assertThat(fileService.queryByFileCode(List.of(other, "nope", code)).getData())
                .extracting(FileObjRespVO::getFileCode).containsExactly(other, code);

        assertThat(fileService.delete(code).isSuccess()).isTrue();
        assertThat(fileService.delete(List.of(other)).isSuccess()).isTrue();
        // After a delete, the lookup reports the file as missing through the result message, not
        // through an exception.
        assertThat(fileService.getByFileCode(code).getMsg()).isEqualTo("查询文件失败，文件不存在");
        assertThat(fileService.queryByFileCode(List.of(code, other)).getData()).isEmpty();
    }
}
