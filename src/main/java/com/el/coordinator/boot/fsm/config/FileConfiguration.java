/*
 * Spring configuration that wires the file-service beans from FileConfigProperties and an
 * ElFsmConfigurationCustomizer, and imports the data-import service and controller. The storage
 * bean chosen by storageType and the handler bean feed fileService, which also receives the
 * customizer's validators and child processors with built-in ones appended. A separate
 * RestTemplate, rooted at the remote server URL, is paired with a RedisTemplate inside
 * FsmTmplSupport. Both RestTemplates get their own timeouts from the remote settings and a Jackson
 * mapper with fixed date formats that ignores unknown JSON fields.
 */
package com.el.coordinator.boot.fsm.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.boot.fsm.common.StorageEnum;
import com.el.coordinator.boot.fsm.controller.DataImportController;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.child.ThumbnailImageProcessor;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.handler.SimpleFileHandler;
import com.el.coordinator.boot.fsm.config.validator.BlockSuffixValidator;
import com.el.coordinator.boot.fsm.config.validator.FileSizeValidator;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.impl.DataImportServiceImpl;
import com.el.coordinator.boot.fsm.service.impl.FileServiceImpl;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.service.storage.local.LocalFileStorageServiceImpl;
import com.el.coordinator.boot.fsm.service.storage.remote.RemoteFileStorageServiceImpl;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * 文件服务配置类
 *
 */
@Configuration
@AutoConfigureBefore(RedisAutoConfiguration.class)
@EnableConfigurationProperties(FileConfigProperties.class)
@Import({DataImportServiceImpl.class, DataImportController.class})
public class FileConfiguration<T> {
    private static final Logger log = LoggerFactory.getLogger(FileConfiguration.class);

    // Bound settings: the remote section is read by both the remote storage service and
    // FsmTmplSupport, and the local section is read only when storageType is LOCAL.
    private final FileConfigProperties fileConfigProperties;
    // Supplies the caller's validators and child processors; the built-in ones are added to the
    // lists it returns.
    private final ElFsmConfigurationCustomizer<T> configurationCustomizer;

    public FileConfiguration(FileConfigProperties fileConfigProperties,
                             ElFsmConfigurationCustomizer<T> configurationCustomizer) {
        this.fileConfigProperties = fileConfigProperties;
        this.configurationCustomizer = configurationCustomizer;
    }

    // Built only when the context holds no FileStorageService, so a user-defined bean takes
    // priority. storageType picks the implementation: null and CUSTOMIZE fail startup, LOCAL gives
    // local storage, and every other value falls through to remote storage.
    @Bean
    @ConditionalOnMissingBean(FileStorageService.class)
    public FileStorageService<T> fileStorageService() {
        final StorageEnum storageEnum = fileConfigProperties.getStorageType();
        if (storageEnum == null) {
            throw new IllegalArgumentException("文件服务配置有误，storageType不能为空");
        } else if (storageEnum == StorageEnum.CUSTOMIZE) {
            // Reaching here with CUSTOMIZE means the custom FileStorageService bean that this
            // setting expects is absent from the context.
            throw new IllegalArgumentException("文件服务配置有误，未发现有效的FileStorageService的bean");
        } else if (storageEnum == StorageEnum.LOCAL) {
            return createLocalStorageService();
        } else {
            return createRemoteStorageService();
        }
    }

    // Fallback handler, replaced by any Handlable bean defined elsewhere.
    @Bean
    @ConditionalOnMissingBean(Handlable.class)
    public Handlable<T> simpleFileHandler() {
        return new SimpleFileHandler<>();
    }

    // Assembles the file service from whichever storage and handler beans won, plus the validator
    // and child-processor lists built below.
    @Bean
    public FileService<T> fileService(FileStorageService<T> fileStorageService, Handlable<T> handlable) {
        List<Validatable<T>> validatableList = createValidatableList();
        List<ChildProcessor<T>> childProcessorList = createChildProcessorList();
        return new FileServiceImpl<>(fileStorageService, validatableList, childProcessorList, handlable);
    }

    // Requires remote.serverUrl whatever storageType is set, so a local-storage setup must still
    // configure it or startup fails here. Relative paths passed to this RestTemplate resolve under
    // serverUrl followed by /coordinator/el-fsm-service.
    @Bean
    public FsmTmplSupport fsmTmplSupport(RedisTemplate<Object, Object> redisTemplate) {
        FileConfigProperties.StorageRemote configProperties = fileConfigProperties.getRemote();
        Assert.notBlank(configProperties.getServerUrl(), "文件服务配置失败，serverUrl不能为空");
        final ClientHttpRequestFactory clientHttpRequestFactory = getClientHttpRequestFactory(configProperties);
        final RestTemplate restTemplate = new RestTemplateBuilder()
                .requestFactory(() -> clientHttpRequestFactory)
                .rootUri(configProperties.getServerUrl() + "/coordinator/el-fsm-service")
                .customizers(restTemplateCustomizer())
                .build();
        return new FsmTmplSupport(restTemplate, redisTemplate);
    }

    @Bean
    public DataImportServiceFactory dataImportServiceFactory(List<DataImport<?>> dataImportList) {
        return new DataImportServiceFactory(dataImportList);
    }

    // The name condition lets an existing bean called redisTemplate take its place. Only the key
    // serializer is set, so keys are stored as strings while values use the template's default
    // serializer.
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        // 使用StringRedisSerializer来序列化和反序列化redis的key值
        template.setConnectionFactory(redisConnectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        return template;
    }

    // Durations are converted to milliseconds and cast to int; for example a 5-second connect
    // timeout becomes 5000.
    private ClientHttpRequestFactory getClientHttpRequestFactory(FileConfigProperties.StorageRemote configProperties) {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setConnectTimeout((int) configProperties.getServerConnectTimeout().toMillis());
        requestFactory.setReadTimeout((int) configProperties.getServerReadTimeout().toMillis());
        return requestFactory;
    }

    // Each call builds a new ObjectMapper, so the two RestTemplates never share one.
    private RestTemplateCustomizer restTemplateCustomizer() {
        ObjectMapper objectMapper = new ObjectMapper();
        final JavaTimeModule javaTimeModule = new JavaTimeModule();

        // LocalDateTime is read and written as "yyyy-MM-dd HH:mm:ss" and LocalDate as
        // "yyyy-MM-dd", in both directions.
        javaTimeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        javaTimeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        javaTimeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(
                DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        javaTimeModule.addSerializer(LocalDate.class, new LocalDateSerializer(
                DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        objectMapper.registerModule(javaTimeModule);
        // Fields in a response that the target class lacks are skipped instead of failing the
        // read.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // Only the first Jackson converter found gets this mapper; if the template has none, a new
        // one built on it is appended to the end of its converter list.
        return restTemplate -> {
            for (HttpMessageConverter<?> convert : restTemplate.getMessageConverters()) {
                if (convert instanceof MappingJackson2HttpMessageConverter) {
                    ((MappingJackson2HttpMessageConverter) convert).setObjectMapper(objectMapper);
                    return;
                }
            }
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter(objectMapper));
        };
    }

    private FileStorageService<T> createLocalStorageService() {
        return new LocalFileStorageServiceImpl<>(fileConfigProperties.getLocal());
    }

    // Unlike the FsmTmplSupport template, this one has no root URI, and both serverUrl and
    // projectFlag must be non-blank before it is built.
    private FileStorageService<T> createRemoteStorageService() {
        FileConfigProperties.StorageRemote configProperties = fileConfigProperties.getRemote();
        Assert.notBlank(configProperties.getServerUrl(), "文件服务配置失败，serverUrl不能为空");
        Assert.notBlank(configProperties.getProjectFlag(), "文件服务配置失败，projectFlag不能为空");

        final ClientHttpRequestFactory clientHttpRequestFactory = getClientHttpRequestFactory(configProperties);
        final RestTemplate restTemplate = new RestTemplateBuilder()
                .requestFactory(() -> clientHttpRequestFactory)
                .customizers(restTemplateCustomizer())
                .build();
        return new RemoteFileStorageServiceImpl<>(fileConfigProperties.getRemote(), restTemplate);
    }

    // A null or empty customizer list is replaced by a fresh ArrayList; a non-empty one is
    // appended to in place. Built-ins come last: with two custom validators the list holds four,
    // FileSizeValidator third and BlockSuffixValidator fourth.
    private List<Validatable<T>> createValidatableList() {
        List<Validatable<T>> validatableList = ObjectUtil.defaultIfNull(configurationCustomizer.getValidators(), Collections.emptyList());
        if (CollUtil.isEmpty(validatableList)) {
            validatableList = new ArrayList<>(8);
        }
        validatableList.add(new FileSizeValidator(fileConfigProperties));
        validatableList.add(new BlockSuffixValidator(fileConfigProperties));
        return validatableList;
    }

    // Same rule as the validators: custom processors keep their order and ThumbnailImageProcessor
    // is added last.
    private List<ChildProcessor<T>> createChildProcessorList() {
        List<ChildProcessor<T>> processorList = ObjectUtil.defaultIfNull(configurationCustomizer.getChildProcessors(), Collections.emptyList());
        if (CollUtil.isEmpty(processorList)) {
            processorList = new ArrayList<>(8);
        }
        processorList.add(new ThumbnailImageProcessor());
        return processorList;
    }
}
