precision mediump float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
// blackboard1024: texture laid over the frame with an overlay blend.
uniform sampler2D inputImageTexture2;
// overlaymap: 2D lookup, x is the channel level, y the pixel's luminance.
uniform sampler2D inputImageTexture3;
// risemap: per-channel curve, x is the input level.
uniform sampler2D inputImageTexture4;

void main()
{
    vec4 texel = texture2D(inputImageTexture, textureCoordinate);
    vec3 board = texture2D(inputImageTexture2, textureCoordinate).rgb;
    vec3 color = mix(2.0 * texel.rgb * board,
                     1.0 - 2.0 * (1.0 - texel.rgb) * (1.0 - board),
                     step(0.5, texel.rgb));

    float luminance = dot(color, vec3(0.299, 0.587, 0.114));
    color = vec3(texture2D(inputImageTexture3, vec2(color.r, luminance)).r,
                 texture2D(inputImageTexture3, vec2(color.g, luminance)).g,
                 texture2D(inputImageTexture3, vec2(color.b, luminance)).b);

    color = vec3(texture2D(inputImageTexture4, vec2(color.r, 0.5)).r,
                 texture2D(inputImageTexture4, vec2(color.g, 0.5)).g,
                 texture2D(inputImageTexture4, vec2(color.b, 0.5)).b);
    gl_FragColor = vec4(color, texel.a);
}
