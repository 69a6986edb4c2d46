precision mediump float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
// Curve lookup: x is the input level, each channel of the texel the output level.
uniform sampler2D inputImageTexture2;
// 0 keeps the input, 1 gives the full curve.
uniform float strength;

void main()
{
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 curved = vec3(texture2D(inputImageTexture2, vec2(color.r, 0.5)).r,
                       texture2D(inputImageTexture2, vec2(color.g, 0.5)).g,
                       texture2D(inputImageTexture2, vec2(color.b, 0.5)).b);
    gl_FragColor = vec4(mix(color.rgb, curved, strength), color.a);
}
